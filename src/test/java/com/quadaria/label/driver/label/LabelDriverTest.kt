/*
 * Exercises the label driver's setting builders, device lock and mode guards, BLE status manager,
 * NFC adapter tracking, label lookup and sample decoding under Robolectric. The tests run against
 * SimulatedLabel memory images and simulated BLE range. The label helper builds a BleLabel
 * straight over a simulated label's memory, so builders can be tested without any connection. Only
 * the status-manager test connects: it puts a SimulatedLabel in range before LabelDriver.init and
 * lets MainThread.run deliver the attach callback. Each test asserts either the values it gets
 * back or which exception a guard throws.
 */
package com.quadaria.label.driver.label

import android.nfc.NfcAdapter
import app.label.BleLabel
import app.label.setting.BaseLabelBuffer
import com.quadaria.label.driver.jni.THDecoder
import com.calnetro.uniplugin_bluetooth.ViseBle
import com.renlebex.benben.wxapi.WXEntryActivity
import com.renlebex.benben.wxapi.WXPayEntryActivity
import labelsim.LabelSpec
import labelsim.SimulatedLabel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The label driver's public calls that the plug-in does not reach. */
@RunWith(RobolectricTestRunner::class)
class LabelDriverTest {

    /**
     * Wraps the whole memory image of a fresh SimulatedLabel (MEMORY_SIZE bytes, its setting page
     * still 0xFF) in a BleLabel carrying the spec's id. Passing a second spec gives a label with
     * another id, as the lock test needs.
     */
    private fun label(spec: LabelSpec = LabelSpec("WS000099", "00:00:00:00:00:99")): BleLabel {
        val memory = SimulatedLabel(spec).memory
        return BleLabel(Label.CHANNEL_TYPE_BLE, spec.id, BaseLabelBuffer(memory), memory.size)
    }

    /**
     * Generic over the builder type, so the chain returns the concrete builder and a test can go
     * on to calls only that builder has, such as setReportTimeZone on the BLE V2 builder. Every
     * value set here is checked back by assertCommon.
     */
    private fun <T : LabelSetting.Builder> T.common(): T = apply {
        setTempUpperLower(8.5f, -2f)
        setHumidityUpperLower(70, 30)
        setSampleInterval(5)
        setWarningDelay(3)
        setBootMode(true, false)
        setStopMode(false, true, false)
        setWarningType(LabelSetting.WarningType.ACCUMULATE)
        reportLanguage(LabelSetting.ReportLanguage.ENGLISH)
        setLabelName("crate")
    }

    /**
     * Per these assertions, setBootMode(true, false) reads back as BUTTON and setStopMode(false,
     * true, false) as READ. Humidity limits come back as floats, the factory's text argument comes
     * back from getText, and setLabelName feeds getLabelNickname.
     */
    private fun assertCommon(setting: LabelSetting) {
        assertEquals(listOf(8.5f, -2f, 70f, 30f), listOf(setting.getMaxTemp(), setting.getMinTemp(), setting.getMaxHumidity(), setting.getMinHumidity()))
        assertEquals(5.toShort() to 3.toShort(), setting.getSampleInterval() to setting.getWarningDelay())
        assertEquals(LabelSetting.BootMode.BUTTON, setting.getBootMode())
        assertEquals(LabelSetting.StopMode.READ, setting.getStopMode())
        assertEquals(LabelSetting.WarningType.ACCUMULATE, setting.getWarningType())
        assertEquals(LabelSetting.ReportLanguage.ENGLISH, setting.getReportLanguage())
        assertEquals("order" to "crate", setting.getText() to setting.getLabelNickname())
    }

    @Test
    fun eachBuilderGivesBackWhatWasSet() {
        // The V2 result is cast to LabelSettingBle to reach the time zone, temperature unit and
        // one-off getters; the plain BLE, recyclable and NFC builders are only checked for the
        // common values.
        val ble = LabelSettingFactory.bleBuilderV2(label(), "order").common()
        ble.setReportTimeZone(-5)
        ble.setReportCFType(LabelSetting.ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH)
        ble.setOneOffLabel(true)
        val bleSetting = ble.build() as LabelSetting.LabelSettingBle
        assertCommon(bleSetting)
        assertEquals((-5).toShort(), bleSetting.getReportTimeZone())
        assertEquals(LabelSetting.ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH, bleSetting.getReportCFType())
        assertTrue(bleSetting.isOneOffLabel())
        assertCommon(LabelSettingFactory.bleBuilder(label(), "order").common().build())
        // The recyclable builder is given a spec with recyclable set, and its result must be the
        // LabelSettingRecycle subtype.
        val recyclable = LabelSettingFactory.bleRecyclableBuilder(label(LabelSpec("WS000098", "x", recyclable = true)), "order").common().build()
        assertCommon(recyclable)
        assertTrue(recyclable is LabelSetting.LabelSettingRecycle)
        assertCommon(LabelSettingFactory.nfcBuilder(label(), "order").common().build())
        val usb = LabelSettingFactory.usbBuilder(label(), "order").common()
        usb.setReportCFType(LabelSetting.ReportTempUnitType.FAHRENHEIT_ONLY)
        val usbSetting = usb.build() as LabelSetting.LabelSettingUsb
        assertCommon(usbSetting)
        assertEquals(LabelSetting.ReportTempUnitType.FAHRENHEIT_ONLY, usbSetting.getReportCFType())
    }

    @Test
    fun buildersRejectValuesOutOfRange() {
        // Each lambda sets one value past a limit: upper temperature 81, lower -41, an upper below
        // the lower (1 under 2), humidity 101, humidity 20 under 30, sample interval 256, a
        // 28-character name and 801 appended bytes.
        val checks = listOf<(LabelSetting.Builder) -> Unit>(
            { it.setTempUpperLower(81f, 0f) }, { it.setTempUpperLower(0f, -41f) }, { it.setTempUpperLower(1f, 2f) },
            { it.setHumidityUpperLower(101, 0) }, { it.setHumidityUpperLower(20, 30) }, { it.setSampleInterval(256) },
            { it.setLabelName("x".repeat(28)) }, { it.setAppendBytes(ByteArray(801)) }
        )
        // The same builder instance takes all eight checks in turn. fail throws AssertionError,
        // which the OutOfEffectException catch does not take, so an accepted value fails the test
        // instead of being swallowed; any other exception type also escapes and fails it.
        for (builder in listOf(LabelSettingFactory.bleBuilderV2(label(), ""), LabelSettingFactory.nfcBuilder(label(), ""), LabelSettingFactory.usbBuilder(label(), ""))) {
            for (check in checks) {
                try {
                    check(builder)
                    fail("accepted by ${builder.javaClass.simpleName}")
                } catch (expected: OutOfEffectException) {
                }
            }
        }
        // The text length is checked by the factory itself, before any builder call: 401
        // characters must throw.
        try {
            LabelSettingFactory.bleBuilderV2(label(), "x".repeat(401))
            fail("text over 400 accepted")
        } catch (expected: OutOfEffectException) {
        }
    }

    @Test
    fun devicesGuardTheirLockAndMode() {
        // The BLE device refuses a settings reader for a label it is not locked to. Once locked,
        // write-only mode refuses the reader too, and the device refuses a lock to a second label
        // while it holds the first.
        LabelDriver.init(RuntimeEnvironment.getApplication())
        val ble = LabelDriver.getDevice(Device.TYPE_BLE)!!
        assertEquals(Device.TYPE_USB, LabelDriver.getDevice(Device.TYPE_USB)!!.channelType)
        val label = label()
        try {
            ble.getLabelSettingReader(label, "")
            fail("read from a label the device is not locked to")
        } catch (expected: LockException) {
        }
        ble.lock(label, 0)
        ble.mode = Device.MODE_WRITE_ONLY
        try {
            ble.getLabelSettingReader(label, "")
            fail("read in write mode")
        } catch (expected: ModeException) {
        }
        try {
            ble.lock(label(LabelSpec("WS000097", "y")), 0)
            fail("locked to a second label")
        } catch (expected: LockException) {
        }
        // Releases the lock taken above so the device is not left held by this label.
        ble.unlock()
    }

    @Test
    fun bleStatusManagerLoadsStatusClockAndSyncsTime() {
        val app = RuntimeEnvironment.getApplication()
        // The permission and an enabled adapter are in place before the driver starts. The label
        // is put in range before LabelDriver.init, so its scan result and GATT interceptor already
        // exist.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH")
        val adapter = (app.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter
        adapter.enable()
        val spec = LabelSpec("WS000096", "00:00:00:00:00:96", power = 2.5f, samples = listOf(12.5f to 33f))
        labelsim.SimulatedBle.bringInRange(app, listOf(SimulatedLabel(spec)))
        LabelDriver.init(app)
        val ble = LabelDriver.getDevice(Device.TYPE_BLE) as com.quadaria.label.driver.label.adapter.AdapterDevice
        var connected: Label? = null
        // Only the attach callback matters here: it captures the connected label that the status
        // manager is asked for below.
        ble.labelListener = object : LabelListener {
            override fun onLabelAttached(labelEvent: LabelEvent) { connected = labelEvent.getNewLabel() }
            override fun onLabelChanged(labelEvent: LabelEvent) = Unit
            override fun onLabelNotApplicable(labelEvent: LabelEvent) = Unit
            override fun onLabelUnattached(labelEvent: LabelEvent) = Unit
            override fun onLabelException(labelEvent: LabelEvent) = Unit
        }
        ble.connect(ViseBle.getInstance().getAdapterBle(spec.id, spec.address))
        // Runs the main looper until the driver's worker is idle, so the attach callback has fired
        // and connected is set before the non-null assertion.
        labelsim.MainThread.run()
        ble.mode = Device.MODE_STATUS_MANAGE_LOAD_STATUS
        val events = ArrayList<String>()
        val manager = ble.getLabelStatusManager(connected!!)
        val listener = object : LabelStatusListener {
            override fun onTimeSync(event: LabelStatusEvent) { events.add("sync ${event.isSucceed()}") }
            override fun onTimeClockLoaded(event: DeviceClockEvent) { events.add("clock ${event.isSucceed()}") }
            override fun onLoadedStatus(event: LabelStatusEvent) { events.add("status ${event.status} ${event.power} ${event.reading}") }
            override fun onBooted(event: LabelStatusEvent) { events.add("booted ${event.isSucceed()}") }
        }
        // Three requests are queued before the looper runs, and the expected list shows the events
        // arrive in the order the changes were asked for. The status is IDLE because the simulated
        // label was never booted. Power 2.5 comes back from the spec's 250 centivolts, and the
        // reading from the first sample pair.
        manager.change(Device.MODE_STATUS_MANAGE_LOAD_STATUS, listener)
        manager.change(Device.MODE_STATUS_MANAGE_TIME_SYNC, listener)
        manager.change(Device.MODE_STATUS_READ_CLOCK, listener)
        labelsim.MainThread.run()
        assertEquals(listOf("status IDLE 2.5 temperature=12.5, humidity=33.0", "sync true", "clock true"), events)
        ble.disconnect()
    }

    @Test
    fun nfcDeviceFollowsThePhonesAdapterAndItsLock() {
        val app = RuntimeEnvironment.getApplication()
        // Declaring the NFC feature lets NfcAdapter.getDefaultAdapter return an adapter, whose
        // shadow toggles the enabled state that isEnabled is expected to follow.
        shadowOf(app.packageManager).setSystemFeature("android.hardware.nfc", true)
        val nfc = LabelDriver.getDevice(Device.TYPE_NFC)!!
        nfc.initContext(app)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        assertTrue(nfc.isEnabled)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
        assertFalse(nfc.isEnabled)
        // No lock was taken, so asking for a writer must throw LockException even though the
        // adapter exists.
        try {
            nfc.getLabelSettingWriter(label(), "")
            fail("wrote to a label the device is not locked to")
        } catch (expected: LockException) {
        }
    }

    @Test
    fun unknownLabelHasNoData() {
        LabelDriver.init(RuntimeEnvironment.getApplication())
        var answer = ""
        // The assertion follows the call with no looper run, so for an id never read the callback
        // must be answered synchronously, through onDataNotAvailable.
        LabelDriver.labelManager.getLabel("NOT-READ", object : LabelManager.LoadLabelCallback {
            override fun onLabelLoaded(label: Label) { answer = "loaded" }
            override fun onDataNotAvailable() { answer = "none" }
        })
        assertEquals("none", answer)
    }

    @Test
    fun decoderAppliesTheCalibrationToEachRecord() {
        // Two records: raw temperature 253 and -55, raw humidity 605 and 0.
        val data = byteArrayOf(0, (253).toByte(), 2, 93.toByte(), -1, -55, 0, 0)
        // The expected values fit (raw + offset) × scale: (605 + 10) × 0.1 = 61.5 and (0 + 10) ×
        // 0.1 = 1. Fahrenheit is 25.3 × 1.8 + 32 = 77.54 and -5.5 × 1.8 + 32 = 22.1. The integer
        // form with offset 12 gives 61.7 and 1.2, expected as 62 and 1.
        val decoder = THDecoder.get()
        assertArrayEquals(floatArrayOf(25.3f, -5.5f), decoder.decodeTemp(data, 0.1f, 0f, 4), 1e-4f)
        assertArrayEquals(floatArrayOf(77.54f, 22.1f), decoder.decodeTempFahrenheit(data, 0.1f, 0f, 4), 1e-3f)
        assertArrayEquals(floatArrayOf(61.5f, 1f), decoder.decodeHumidity(data, 0.1f, 10f, 4), 1e-4f)
        assertArrayEquals(intArrayOf(62, 1), decoder.decodeHumidityInt(data, 0.1f, 12f, 4))
        // A data file that grows is decoded again, whichever values were read since.
        val file = java.io.File.createTempFile("samples", ".dat").apply { writeBytes(data.copyOf(4)) }
        // The file starts with only the first four bytes, one record, so one humidity value is
        // read. After the second record is appended, both arrays must hold two values, humidity
        // included although it was read before the append.
        val values = app.label.FileThValues(label(), file, true)
        assertEquals(1, values.getHumidityValuesF()!!.size)
        file.appendBytes(data.copyOfRange(4, 8))
        assertEquals(2, values.getTempValues(ThValues.Type.CENTIGRADE)!!.size)
        assertEquals(2, values.getHumidityValuesF()!!.size)
    }

    @Test
    fun weChatEntryActivitiesStart() {
        // setup drives each activity through its launch lifecycle; the test only requires that
        // this completes and yields an instance.
        assertNotNull(Robolectric.buildActivity(WXEntryActivity::class.java).setup().get())
        assertNotNull(Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get())
    }
}
