// The plug-in's start: the uni-app runtime's part, run under Robolectric. It puts the labels of the
// labels file in range, then makes each call of the calls file on the module and prints every reply.
//   mvn -B -q -Phost-example test [-Dcalls=FILE] [-Dlabels=FILE]
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import labelsim.LabelSpec
import labelsim.SimulatedBle
import labelsim.SimulatedLabel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unihost.UniHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val labels = JSON.parseArray(File(System.getProperty("labels")).readText()).map { spec(it as JSONObject) }
        // The user lets the app use Bluetooth and location when it asks.
        val host = UniHost(setOf(
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"
        ))
        SimulatedBle.bringInRange(host.activity, labels.map { SimulatedLabel(it) })
        println("labels in range: " + labels.joinToString { "${it.id} ${it.address}" + if (it.recyclable) " (recyclable)" else "" })
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            if (line.startsWith("@bluetooth")) {
                host.setBluetooth(line.endsWith("on"))
                println("\n$line")
                continue
            }
            val method = line.substringBefore(' ')
            val options = line.substringAfter(' ', "").trim().let { if (it.isEmpty()) JSONObject() else JSON.parseObject(it) }
            println("\n> $method $options")
            val replies = host.call(method, options)
            if (replies.isEmpty()) println("  (no reply)")
            replies.forEach { println("  $it") }
        }
    }

    private fun spec(json: JSONObject) = LabelSpec(
        id = json.getString("id"),
        address = json.getString("address"),
        firmware = json.getString("firmware") ?: "V4.1",
        humidity = json.getBoolean("humidity") ?: true,
        recyclable = json.getBoolean("recyclable") ?: false,
        writePassword = json.getString("writePassword") ?: "",
        power = json.getFloat("power") ?: 3.0f,
        samples = (json.getJSONArray("samples") ?: emptyList<Any>()).map {
            val pair = it as List<*>
            (pair[0] as Number).toFloat() to (pair.getOrNull(1) as Number? ?: 0).toFloat()
        }
    )
}
