/*
 * Drives the USB channel end to end against SimulatedLabel instances plugged in through
 * SimulatedUsb, with ShadowLabelUsbConnection installed. plugIn initialises the driver and
 * installs a label listener that stores the attached label and logs the other label events. It
 * then plugs the label in and settles the main looper. Tests set the device's mode before each
 * writer, status manager or reader and assert the exact order of the logged events. Driver state
 * outlives a test, so pullOut detaches the plugged device after each one.
 */
package usb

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
import labelsim.LabelSpec
import labelsim.MainThread
import labelsim.ShadowLabelUsbConnection
import labelsim.SimulatedLabel
import labelsim.SimulatedUsb
import android.content.Intent
import android.hardware.usb.UsbManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The USB channel: a label plugged into the phone, written, booted and read over bulk transfers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLabelUsbConnection::class])
class UsbDeviceTest {
    /**
     * Ordered log of label and status events shared by every listener here; tests compare it as a
     * whole list, so order and count both matter.
     */
    private val events = ArrayList<String>()
    /**
     * Set by onLabelAttached and replaced by each later attach. Attaches are not logged, which is
     * why a fresh plug shows only "not applicable" in events.
     */
    private var label: Label? = null
    /**
     * Kept so the detach broadcast names the same UsbDevice that SimulatedUsb.plugIn returned; a
     * re-plug replaces it.
     */
    private var pluggedDevice: android.hardware.usb.UsbDevice? = null

    private fun settle() = MainThread.run()

    private fun plugIn(sim: SimulatedLabel): Device {
        val app = RuntimeEnvironment.getApplication()
        LabelDriver.init(app)
        // The listener is installed before the label is plugged, so it is in place when the attach
        // arrives.
        val device = LabelDriver.getDevice(Device.TYPE_USB)!!
        device.labelListener = object : LabelListener {
            override fun onLabelAttached(labelEvent: LabelEvent) { label = labelEvent.getNewLabel() }
            override fun onLabelChanged(labelEvent: LabelEvent) { events.add("changed") }
            override fun onLabelNotApplicable(labelEvent: LabelEvent) { events.add("not applicable") }
            override fun onLabelUnattached(labelEvent: LabelEvent) { events.add("unattached") }
            override fun onLabelException(labelEvent: LabelEvent) { events.add("exception") }
        }
        pluggedDevice = SimulatedUsb.plugIn(app, sim)
        settle()
        return device
    }

    /** The driver lives on from test to test: each label comes out at its test's end, as a user pulls it. */
    @After
    fun pullOut() {
        // Sends the system detach broadcast for the last plugged device and settles, so the driver
        // has handled it before the next test plugs a new label.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, pluggedDevice))
        settle()
    }

    /**
     * Logs power but not the reading; shared by both tests.
     */
    private val statusListener = object : LabelStatusListener {
        override fun onTimeSync(event: LabelStatusEvent) { events.add("time sync ${event.isSucceed()}") }
        override fun onTimeClockLoaded(event: DeviceClockEvent) { events.add("clock ${event.isSucceed()}") }
        override fun onLoadedStatus(event: LabelStatusEvent) { events.add("status ${event.status} ${event.power}") }
        override fun onBooted(event: LabelStatusEvent) { events.add("booted ${event.isSucceed()}") }
    }

    @Test
    fun unconfiguredLabelRefusesItsBoot() {
        // A fresh SimulatedLabel's setting page is all 0xFF, so boot() reads 0xFFFF as the setting
        // length and answers STATUS_NOT_CONFIGURED. The plug has already logged "not applicable",
        // and then the boot fails.
        val device = plugIn(SimulatedLabel(LabelSpec("UT000002", "usb"), "UTHS"))
        device.mode = Device.MODE_STATUS_MANAGE_BOOT
        device.getLabelStatusManager(label!!).change(Device.MODE_STATUS_MANAGE_BOOT, statusListener)
        settle()
        assertEquals(listOf("not applicable", "booted false"), events)
    }

    @Test
    fun writtenSettingBootsRecordsAndReadsBack() {
        // boot() stores each sample at 0.1 scale, temperature then humidity, four bytes a sample:
        // raw 35/500 and 40/515. The data file read back later is therefore 2 × 4 = 8 bytes.
        val sim = SimulatedLabel(LabelSpec("UT000001", "usb", power = 2.9f, samples = listOf(3.5f to 50f, 4.0f to 51.5f)), "UTHS")
        val device = plugIn(sim)
        assertEquals(listOf("not applicable"), events)
        val plugged = label!!
        assertTrue(plugged.isUsbLabel())

        // The device's mode is set to match each request before asking for it, as the lock test
        // shows a mismatched mode is refused. Per the assertion, the finished write reports 192
        // bytes.
        device.mode = Device.MODE_WRITE_ONLY
        val builder = LabelSettingFactory.usbBuilder(plugged, "usb text")
        builder.setTempUpperLower(8f, 2f)
        builder.setHumidityUpperLower(70, 30)
        builder.setSampleInterval(5)
        builder.setReportTimeZone(8)
        val setting = builder.build()
        device.getLabelSettingWriter(plugged, "").write(setting, object : LabelSettingWriteListener {
            override fun onWriteStart(event: LabelSettingWriteEvent) = Unit
            override fun onWriteProgress(event: LabelSettingWriteEvent) = Unit
            override fun onWriteFinish(event: LabelSettingWriteEvent) { events.add("written ${event.written}") }
            override fun onWritePause(event: LabelSettingWriteEvent) = Unit
            override fun onWriteResume(event: LabelSettingWriteEvent) = Unit
            override fun onWriteFailed(event: LabelSettingWriteEvent) { events.add("write failed") }
        })
        settle()
        // With the setting in the page, boot succeeds and puts the label into STATE_RECORDING,
        // which the status event then shows with the spec's 2.9. The four events come back in the
        // order the changes were queued.
        device.mode = Device.MODE_STATUS_MANAGE_BOOT
        val manager = device.getLabelStatusManager(plugged)
        manager.change(Device.MODE_STATUS_MANAGE_BOOT, statusListener)
        manager.change(Device.MODE_STATUS_READ_CLOCK, statusListener)
        manager.change(Device.MODE_STATUS_MANAGE_LOAD_STATUS, statusListener)
        manager.change(Device.MODE_STATUS_MANAGE_TIME_SYNC, statusListener)
        settle()
        assertEquals(listOf("not applicable", "written 192", "booted true", "clock true", "status RECORDING 2.9", "time sync true"), events)

        // Plugged in again, the label shows its recording; its reader brings the samples in.
        events.clear()
        // Detaches by hand, then plugs the same simulated label, memory and all, back in.
        // pluggedDevice is updated so the @After call detaches this second plug.
        pullOut()
        pluggedDevice = SimulatedUsb.plugIn(RuntimeEnvironment.getApplication(), sim)
        settle()
        assertEquals(listOf("unattached", "changed"), events)
        val recording = label!!
        device.mode = Device.MODE_READ_ONLY
        // The reader is handed the setting the re-attached label carries. Its finish event names
        // the data file, whose length is checked against the 8 bytes traced above.
        device.getLabelSettingReader(recording, "").read(recording.getLabelSetting()!!, object : LabelSettingReadListener {
            override fun onReadStart(event: LabelSettingReadEvent) = Unit
            override fun onReadProgress(event: LabelSettingReadEvent) = Unit
            override fun onReadFinish(event: LabelSettingReadEvent) { events.add("read ${java.io.File(event.filePath!!).length()}") }
            override fun onReadPause(event: LabelSettingReadEvent) = Unit
            override fun onReadResume(event: LabelSettingReadEvent) = Unit
            override fun onReadCancel(event: LabelSettingReadEvent) { events.add("read cancelled") }
        })
        settle()
        // The read event names the data file the samples came into.
        assertEquals("read 8", events.last())
        var loaded: LabelSetting? = null
        // getLabel must answer before the next line, since loaded is used right away.
        LabelDriver.labelManager.getLabel("UT000001", object : LabelManager.LoadLabelCallback {
            override fun onLabelLoaded(label: Label) { loaded = label.getLabelSetting() }
            override fun onDataNotAvailable() = Unit
        })
        val values = loaded!!.getThValues()!!
        assertEquals(listOf(8f, 2f, 70f, 30f), listOf(loaded!!.getMaxTemp(), loaded!!.getMinTemp(), loaded!!.getMaxHumidity(), loaded!!.getMinHumidity()))
        // The decoded values must equal the spec's samples exactly (delta 0) and the thresholds
        // must equal those written, so the write, boot and read paths agree on the setting and on
        // the 0.1 scale.
        assertArrayEquals(floatArrayOf(3.5f, 4.0f), values.getTempValues(com.quadaria.label.driver.label.ThValues.Type.CENTIGRADE), 0f)
        assertArrayEquals(floatArrayOf(50f, 51.5f), values.getHumidityValuesF(), 0f)
    }
}
