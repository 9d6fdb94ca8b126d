// The label driver library on its own, under Robolectric: attaches the simulated USB label of
// label.json through LabelDriver and makes the library calls the plug-in does not make, printing what comes back.
//   mvn -B -q -Plibrary-example test [-Dlabel=FILE]
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.quadaria.label.driver.label.Device
import com.quadaria.label.driver.label.DeviceClockEvent
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelDriver
import com.quadaria.label.driver.label.LabelEvent
import com.quadaria.label.driver.label.LabelListener
import com.quadaria.label.driver.label.LabelManager
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.LabelSettingFactory
import com.quadaria.label.driver.label.LabelSettingReadEvent
import com.quadaria.label.driver.label.LabelSettingReadListener
import com.quadaria.label.driver.label.LabelSettingWriteEvent
import com.quadaria.label.driver.label.LabelSettingWriteListener
import com.quadaria.label.driver.label.LabelStatusEvent
import com.quadaria.label.driver.label.LabelStatusListener
import com.quadaria.label.driver.label.ThValues
import labelsim.LabelSpec
import labelsim.MainThread
import labelsim.ShadowLabelUsbConnection
import labelsim.SimulatedLabel
import labelsim.SimulatedUsb
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * Runs one simulated USB label through the driver in a fixed order. The steps are: attach, write a
 * setting, four status requests, unplug and replug, read the recording, look the label up in the
 * label manager, then build an NFC setting that is only printed. Results come back through
 * listeners, so each step ends with MainThread.run() before the next step uses them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLabelUsbConnection::class])
class LibraryExample {
    /**
     * Only onLabelAttached assigns this, and nothing clears it on detach.
     */
    private var label: Label? = null

    @Test
    fun run() {
        // The file named by the "label" property holds two objects: "label", the simulated label's
        // spec, and "setting", the values written to it.
        val input = JSON.parseObject(File(System.getProperty("label")).readText())
        // Firmware, humidity and power fall back to "V4.1", true and 3 when absent. "samples" must
        // be present here, and each entry must hold two numbers, or the map throws.
        val spec = input.getJSONObject("label").let { json ->
            LabelSpec(json.getString("id"), "usb", json.getString("firmware") ?: "V4.1", json.getBoolean("humidity") ?: true,
                power = json.getFloat("power") ?: 3f,
                samples = json.getJSONArray("samples").map { (it as List<*>).let { p -> (p[0] as Number).toFloat() to (p[1] as Number).toFloat() } })
        }
        // fastjson's getFloatValue, getIntValue and getShortValue give 0 for a missing key, so a
        // missing threshold is written as 0 rather than failing.
        val values = input.getJSONObject("setting")
        val app = RuntimeEnvironment.getApplication()
        LabelDriver.init(app)
        // Throws NullPointerException when the driver returns no USB device.
        val usb = LabelDriver.getDevice(Device.TYPE_USB)!!
        // Set before plugIn below, so the attach event of that plug-in has a listener to reach.
        usb.labelListener = object : LabelListener {
            override fun onLabelAttached(labelEvent: LabelEvent) { label = labelEvent.getNewLabel() }
            override fun onLabelChanged(labelEvent: LabelEvent) = println("label ${label?.getId()} attached, configured")
            override fun onLabelNotApplicable(labelEvent: LabelEvent) = println("label ${label?.getId()} attached, not configured")
            override fun onLabelUnattached(labelEvent: LabelEvent) = println("label detached")
            override fun onLabelException(labelEvent: LabelEvent) = println("label could not be read")
        }
        // "UTHS" is the channel type BleLabel uses for USB labels.
        val sim = SimulatedLabel(spec, "UTHS")
        val device = SimulatedUsb.plugIn(app, sim)
        MainThread.run()
        // Without an attach event the run prints "no label" and skips every later step.
        val plugged = label ?: return println("no label")
        println("firmware ${plugged.getFirmwareInfo()}, memory ${plugged.getSize()} bytes")

        // Each step sets usb.mode before it takes its writer, status manager or reader from usb.
        usb.mode = Device.MODE_WRITE_ONLY
        val builder = LabelSettingFactory.usbBuilder(plugged, values.getString("text"))
        builder.setLabelName(values.getString("labelName"))
        builder.setTempUpperLower(values.getFloatValue("maxTemp"), values.getFloatValue("minTemp"))
        builder.setHumidityUpperLower(values.getIntValue("maxHumidity"), values.getIntValue("minHumidity"))
        builder.setSampleInterval(values.getShortValue("sampleInterval"))
        builder.setReportTimeZone(values.getShortValue("timeZone"))
        builder.setDelayTime(values.getIntValue("delayTime"))
        // Of the writer's callbacks, only finish and failure print; finish shows the bytes written
        // against the total.
        usb.getLabelSettingWriter(plugged, "").write(builder.build(), object : LabelSettingWriteListener {
            override fun onWriteStart(event: LabelSettingWriteEvent) = Unit
            override fun onWriteProgress(event: LabelSettingWriteEvent) = Unit
            override fun onWriteFinish(event: LabelSettingWriteEvent) = println("setting written: ${event.written} of ${event.total} bytes")
            override fun onWritePause(event: LabelSettingWriteEvent) = Unit
            override fun onWriteResume(event: LabelSettingWriteEvent) = Unit
            override fun onWriteFailed(event: LabelSettingWriteEvent) = println("setting not written")
        })
        MainThread.run()

        usb.mode = Device.MODE_STATUS_MANAGE_BOOT
        val status = usb.getLabelStatusManager(plugged)
        val listener = object : LabelStatusListener {
            override fun onTimeSync(event: LabelStatusEvent) = println("time sync: ${event.isSucceed()}")
            override fun onTimeClockLoaded(event: DeviceClockEvent) = println("label clock: ${event.clock?.time}")
            override fun onLoadedStatus(event: LabelStatusEvent) = println("status: ${event.status}, ${event.power} V, live ${event.reading}")
            override fun onBooted(event: LabelStatusEvent) = println("booted: ${event.isSucceed()}")
        }
        // One listener takes the replies to four requests made in this order: boot, clock read,
        // status load, time sync. MainThread.run() is called once, after all four.
        for (mode in listOf(Device.MODE_STATUS_MANAGE_BOOT, Device.MODE_STATUS_READ_CLOCK, Device.MODE_STATUS_MANAGE_LOAD_STATUS, Device.MODE_STATUS_MANAGE_TIME_SYNC)) {
            status.change(mode, listener)
        }
        MainThread.run()

        // Unplugged and plugged in again, the label shows its recording.
        app.sendBroadcast(android.content.Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED)
            .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device))
        // The detach broadcast carries the UsbDevice that plugIn returned. Plugging in the same
        // simulated label again makes onLabelAttached set label to the new Label.
        MainThread.run()
        SimulatedUsb.plugIn(app, sim)
        MainThread.run()
        // Since detach does not clear label, this is the earlier Label if no new attach came; the
        // !! only fails when no label was ever set.
        val recording = label!!
        usb.mode = Device.MODE_READ_ONLY
        // The replugged label must carry a setting, or getLabelSetting()!! throws.
        usb.getLabelSettingReader(recording, "").read(recording.getLabelSetting()!!, object : LabelSettingReadListener {
            override fun onReadStart(event: LabelSettingReadEvent) = Unit
            override fun onReadProgress(event: LabelSettingReadEvent) = Unit
            override fun onReadFinish(event: LabelSettingReadEvent) = println("read into ${event.filePath}")
            override fun onReadPause(event: LabelSettingReadEvent) = Unit
            override fun onReadResume(event: LabelSettingReadEvent) = Unit
            override fun onReadCancel(event: LabelSettingReadEvent) = println("read cancelled")
        })
        MainThread.run()
        // The lookup by the spec's id runs after the read; a found label prints through print.
        LabelDriver.labelManager.getLabel(spec.id, object : LabelManager.LoadLabelCallback {
            override fun onLabelLoaded(label: Label) = print("LabelManager", label.getLabelSetting()!!)
            override fun onDataNotAvailable() = println("LabelManager: no data for ${spec.id}")
        })

        // Filled from the same values on the USB label and built, but only printed, never written.
        val nfc = LabelSettingFactory.nfcBuilder(recording, values.getString("text"))
        nfc.setTempUpperLower(values.getFloatValue("maxTemp"), values.getFloatValue("minTemp"))
        nfc.setHumidityUpperLower(values.getIntValue("maxHumidity"), values.getIntValue("minHumidity"))
        nfc.setSampleInterval(values.getShortValue("sampleInterval"))
        nfc.setLabelName(values.getString("labelName"))
        print("nfcBuilder (not written)", nfc.build())
    }

    private fun print(title: String, setting: LabelSetting) {
        println("$title: ${setting.getLabel().getId()} thresholds ${setting.getMinTemp()}..${setting.getMaxTemp()} °C, " +
            "${setting.getMinHumidity()}..${setting.getMaxHumidity()} %RH, every ${setting.getSampleInterval()} min, " +
            "booted ${setting.getBootTime()?.time}, text ${setting.getText()}")
        // A setting without ThValues prints only the summary line.
        val values = setting.getThValues() ?: return
        // Sample lines appear only when at least one temperature value is held.
        if (values.getTempValueAmount() > 0) println("  temps ${values.getTempValues(ThValues.Type.CENTIGRADE)?.joinToString()}, hums ${values.getHumidityValuesF()?.joinToString()}")
    }
}
