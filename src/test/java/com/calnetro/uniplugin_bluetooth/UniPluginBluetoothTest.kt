/*
 * Drives the plug-in through UniHost, which grants the chosen permissions and returns every reply
 * of a call as a JSON object. Simulated labels are put in Bluetooth range first. Each reply
 * carries a code and an id, and codes turns them into pairs to compare. Each test runs initBle
 * before labels are scanned, configured with connectSettingBle, and read with connectReadBle. One
 * test feeds a write failure straight to the module's listener. The read values are checked
 * against the setting and the specs' samples.
 */
package com.calnetro.uniplugin_bluetooth

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelSettingFactory
import com.quadaria.label.driver.label.LabelSettingWriteEvent
import labelsim.LabelSpec
import labelsim.SimulatedBle
import labelsim.SimulatedLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unihost.UniHost

/** The plug-in's calls, made as the uni-app runtime makes them, against simulated labels. */
@RunWith(RobolectricTestRunner::class)
class UniPluginBluetoothTest {
    private val bluetooth = setOf("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
        "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
    private val location = setOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION")
    /**
     * Each sample is a temperature and humidity pair, in recording order.
     */
    private val plain = LabelSpec("WS000014", "AA:BB:CC:DD:EE:01", samples = listOf(25.3f to 60.5f, 24.9f to 61.0f))
    private val recyclable = LabelSpec("WS000027", "AA:BB:CC:DD:EE:02", recyclable = true, samples = listOf(21.5f to 40.0f))

    /**
     * By default both Bluetooth and location permissions are granted; a test passes a smaller set
     * to see the refusal.
     */
    private fun host(vararg specs: LabelSpec, granted: Set<String> = bluetooth + location): UniHost {
        val host = UniHost(granted)
        SimulatedBle.bringInRange(host.activity, specs.map { SimulatedLabel(it) })
        return host
    }

    private fun at(spec: LabelSpec) = JSONObject().fluentPut("labelId", spec.id).fluentPut("address", spec.address)

    /**
     * The label's id and address, plus a setting with a 10-minute interval and zone 8; the read
     * test checks these values back.
     */
    private fun setting(spec: LabelSpec) = at(spec).fluentPutAll(JSON.parseObject(
        """{"labelName":"cold chain","minTemp":-5.5,"maxTemp":30.0,"minHumidity":20,"maxHumidity":80,"recordInterval":10,
           "isButtonBoot":2,"isWarningAccumulate":0,"isEn":true,"delayRecordTime":0,"zone":8}"""))

    private fun codes(replies: List<JSONObject>) = replies.map { it.getIntValue("code") to it.getIntValue("id") }

    @Test
    fun initAsksForPermissionsAndGuardsEveryCall() {
        val host = host(plain)
        // Before initBle, every call is refused with code 2 and id 0. initBle replies code 0, id
        // 1.
        assertEquals(listOf(2 to 0), codes(host.call("searchBle", JSONObject())))
        assertEquals(listOf(0 to 1), codes(host.call("initBle", JSONObject())))
        val asked = shadowOf(host.activity).lastRequestedPermission.requestedPermissions
        assertTrue(asked.toSet().containsAll(bluetooth + location))
        // Each result the user gave is logged.
        assertEquals(asked.size, ShadowLog.getLogsForTag("PermissionsResult").size)
        host.setBluetooth(false)
        // With Bluetooth off, a call is refused with code 1 and id 0.
        assertEquals(listOf(1 to 0), codes(host.call("stopScanBle", JSONObject())))
    }

    @Test
    fun bluetoothNotGrantedStaysOff() {
        val host = host(plain, granted = location)
        host.call("initBle", JSONObject())
        // Without the Bluetooth permissions the scan is refused with code 1. Once Bluetooth is on,
        // one label reply (0, 1) comes, then the end (2, 1).
        assertEquals(listOf(1 to 0), codes(host.call("searchBle", JSONObject())))
        // The user turns Bluetooth on: the scan runs.
        host.setBluetooth(true)
        assertEquals(listOf(0 to 1, 2 to 1), codes(host.call("searchBle", JSONObject())))
    }

    @Test
    fun scanRepliesPerLabelThenEndsAndStops() {
        val host = host(plain, recyclable)
        host.call("initBle", JSONObject())
        // Registering for devices gives no immediate reply.
        assertEquals(emptyList<JSONObject>(), host.call("onGetDevices", JSONObject()))
        val found = host.call("searchBle", JSONObject())
        // The order labels are found is not fixed, so they are compared as a set; the last reply
        // ends the scan and has an empty labelId.
        assertEquals(setOf(plain.id to plain.address, recyclable.id to recyclable.address),
            found.dropLast(1).map { it.getString("labelId") to it.getString("address") }.toSet())
        assertEquals(listOf(0 to 1, 0 to 1, 2 to 1), codes(found))
        assertEquals("", found.last().getString("labelId"))
        // Stopping the scan replies code 0, id 3.
        assertEquals(listOf(0 to 3), codes(host.call("stopScanBle", JSONObject())))
    }

    @Test
    fun configuredLabelReadsBackWhatWasWrittenAndRecorded() {
        val host = host(plain)
        host.call("initBle", JSONObject())
        assertEquals(emptyList<JSONObject>(), host.call("onBLEConnectionStateChange", JSONObject()))
        // The setting write replies id 6 and the read replies id 4, both with code 0.
        assertEquals(listOf(0 to 6), codes(host.call("connectSettingBle", setting(plain))))
        val read = host.call("connectReadBle", at(plain)).single()
        assertEquals(0 to 4, read.getIntValue("code") to read.getIntValue("id"))
        assertEquals(plain.id, read.getString("labelId"))
        assertEquals(listOf(30.0f, -5.5f, 80f, 20f), listOf("maxTemp", "minTemp", "maxHumidity", "minHumidity").map { read.getFloatValue(it) })
        assertEquals(10 to 8, read.getIntValue("recordInterval") to read.getIntValue("zone"))
        // Temperatures and humidities come back as JSON arrays in sample order.
        assertEquals("[25.3,24.9]", read.getString("temps"))
        assertEquals("[60.5,61.0]", read.getString("hums"))
        // Two samples ten minutes apart.
        val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Two samples one 10-minute interval apart put 600,000 ms between boot and the last
        // record.
        assertEquals(600_000L, format.parse(read.getString("lastRecordTime")).time - format.parse(read.getString("bootTime")).time)
        // disconnectBle replies id 5.
        assertEquals(listOf(0 to 5), codes(host.call("disconnectBle", JSONObject())))
    }

    @Test
    fun neverConfiguredLabelGetsNoReply() {
        val host = host(plain)
        host.call("initBle", JSONObject())
        // A label that was never set up gives no reply at all, not an error code.
        assertEquals(emptyList<JSONObject>(), host.call("connectReadBle", at(plain)))
    }

    @Test
    fun recyclableLabelMergesItsRecordsNewestFirst() {
        val spec = recyclable.copy(samples = listOf(21.5f to 40.0f, 22.0f to 41.5f))
        val label = SimulatedLabel(spec)
        val host = UniHost(bluetooth + location)
        SimulatedBle.bringInRange(host.activity, listOf(label))
        host.call("initBle", JSONObject())
        host.call("connectSettingBle", setting(spec))
        // The sensor reads other values during the second recording.
        label.samples = listOf(23.0f to 45.0f)
        host.call("connectSettingBle", setting(spec))
        val read = host.call("connectReadBle", at(spec)).single()
        // The second recording comes first, and each recording keeps its own sample order: 23.0,
        // then 21.5 and 22.0.
        assertEquals("[23.0,21.5,22.0]", read.getString("temps"))
        assertEquals("[45.0,40.0,41.5]", read.getString("hums"))
        // One with no humidity sensor gives its temperatures and no humidity.
        val tempOnly = recyclable.copy(humidity = false)
        val other = host(tempOnly)
        other.call("initBle", JSONObject())
        other.call("connectSettingBle", setting(tempOnly))
        val temps = other.call("connectReadBle", at(tempOnly)).single()
        // With humidity turned off, the humidities come back as an empty array.
        assertEquals("[21.5]" to "[]", temps.getString("temps") to temps.getString("hums"))
    }

    @Test
    fun writePasswordIsAnnouncedBeforeTheResult() {
        val host = host(plain.copy(writePassword = "1234"))
        host.call("initBle", JSONObject())
        // The label has a write password, which the setting does not send. Code 3 is replied
        // first, then the write succeeds with 0.
        assertEquals(listOf(3 to 6, 0 to 6), codes(host.call("connectSettingBle", setting(plain))))
    }

    @Test
    fun failedWriteIsReportedWithCode1() {
        val host = host(plain)
        host.call("initBle", JSONObject())
        host.call("connectSettingBle", setting(plain))
        val memory = SimulatedLabel(plain).memory
        // A label is built over a fresh copy of the simulated memory, only to build a setting for
        // the failure event.
        val label = app.label.BleLabel(Label.CHANNEL_TYPE_BLE, plain.id, app.label.setting.BaseLabelBuffer(memory), memory.size)
        host.module.settingWriteListener.onWriteFailed(LabelSettingWriteEvent(LabelSettingFactory.bleBuilderV2(label, "").build()))
        // Each entry in host.replies pairs something with its JSON reply. The last reply is the
        // failure, code 1, id 6.
        assertEquals(1 to 6, codes(host.replies.map { it.second }).last())
    }

    @Test
    fun readLabelIsPrintedByViseBle() {
        val host = host(plain)
        host.call("initBle", JSONObject())
        host.call("connectSettingBle", setting(plain))
        host.call("connectReadBle", at(plain))
        // After a read, ViseBle holds the label as text, with fields written as "Name= value".
        val text = ViseBle.getInstance().getLabel(plain.id)
        assertTrue(text, text.contains("LabelId= WS000014") && text.contains("MaxTemp= 30.0") && text.contains("temps= 25.3,"))
    }
}
