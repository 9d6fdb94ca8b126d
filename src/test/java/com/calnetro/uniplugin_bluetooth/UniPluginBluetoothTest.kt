package com.calnetro.uniplugin_bluetooth

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import labelsim.LabelSpec
import labelsim.SimulatedBle
import labelsim.SimulatedLabel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unihost.UniHost

@RunWith(RobolectricTestRunner::class)
class UniPluginBluetoothTest {
    private val all = setOf(
        "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
        "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"
    )

    private fun host(vararg specs: LabelSpec): UniHost {
        val host = UniHost(all)
        SimulatedBle.bringInRange(host.activity, specs.map { SimulatedLabel(it) })
        return host
    }

    private fun json(text: String): JSONObject = JSON.parseObject(text)

    @Test
    fun configuredLabelReadsBackWhatWasWrittenAndRecorded() {
        val spec = LabelSpec("WS000014", "AA:BB:CC:DD:EE:01", samples = listOf(25.3f to 60.5f, 24.9f to 61.0f))
        val host = host(spec)
        host.call("initBle", JSONObject())
        val written = host.call("connectSettingBle", json(
            """{"labelId":"WS000014","address":"AA:BB:CC:DD:EE:01","labelName":"cold chain","minTemp":-5.5,"maxTemp":30.0,
               "minHumidity":20,"maxHumidity":80,"recordInterval":10,"isButtonBoot":2,"isWarningAccumulate":0,"isEn":true,
               "delayRecordTime":0,"zone":8}"""))
        assertEquals(listOf(0), written.map { it.getIntValue("code") })
        val read = host.call("connectReadBle", json("""{"labelId":"WS000014","address":"AA:BB:CC:DD:EE:01"}""")).single()
        assertEquals(0, read.getIntValue("code"))
        assertEquals(30.0f, read.getFloatValue("maxTemp"))
        assertEquals(-5.5f, read.getFloatValue("minTemp"))
        assertEquals(80f, read.getFloatValue("maxHumidity"))
        assertEquals(10, read.getIntValue("recordInterval"))
        assertEquals("[25.3,24.9]", read.getString("temps"))
        assertEquals("[60.5,61.0]", read.getString("hums"))
    }
}
