/*
 * Connects the driver to a label plugged in over USB and carries its commands over the USB
 * mass-storage bulk-only transport. Attach and detach broadcasts, plus a scan of devices already
 * present at start, drive open and close. Open keeps the connection, both bulk endpoints and the
 * Android device in fields, then reads the label on the worker. The channel's exchange reads those
 * fields for each command: it sends the CBW, runs the data phase the CBW names, and reads the CSW.
 * The remaining overrides give the command base the USB commands for each step, reading and
 * writing in 512-byte sectors.
 */
package usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Build
import app.chunk.AlignedChunkReader
import app.chunk.ChunkedTransfer
import app.chunk.ClockCommand
import app.chunk.DataCommand
import app.chunk.FixedChunkSource
import app.chunk.LabelStatusCommand
import app.chunk.MarkPointCommand
import app.chunk.ShortQueryCommand
import app.chunk.StatusCommand
import app.chunk.StreamChunkReader
import app.command.PagedReadCommand
import app.label.BleLabel
import app.label.setting.BaseLabelBuffer
import app.label.usb.HeaderedLabelStorage
import app.label.usb.LabelSettingUsbImpl
import app.setting.SiRegionBlocks
import com.quadaria.label.driver.label.LabelSetting
import app.protocol.BaseProtocol
import app.protocol.CommandLoop
import app.protocol.Sensor
import com.quadaria.label.driver.label.Device
import com.quadaria.label.driver.label.DeviceClockEvent
import label.CommandDevice
import java.io.ByteArrayOutputStream
import android.hardware.usb.UsbDevice as AndroidUsbDevice

/**
 * The USB device: a label plugged into the phone shows as a USB mass-storage device. Each command
 * goes out in a CBW on the bulk OUT endpoint, with its data phase (in or out) and the CSW that ends it.
 */
class UsbDevice : CommandDevice(Device.TYPE_USB) {
    private var usbManager: UsbManager? = null
    /**
     * Non-null only between a successful open and close. Open refuses a second device while it is
     * set, and exchange fails with null when it is unset.
     */
    private var connection: UsbDeviceConnection? = null
    private var endpointIn: UsbEndpoint? = null
    private var endpointOut: UsbEndpoint? = null
    /**
     * Kept so that a detach broadcast closes the connection only when it names this same device.
     */
    private var attached: AndroidUsbDevice? = null

    override val isEnabled: Boolean
        get() = usbManager != null

    override val labelChannelType: String = BleLabel.CHANNEL_TYPE_USB

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The getParcelableExtra form without a class argument is deprecated from API 33; it
            // is still used here on every version.
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<AndroidUsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> open(device)
                // Unplugging any other USB device leaves the open label connected.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> if (device.deviceName == attached?.deviceName) close()
            }
        }
    }

    /**
     * The manager is set before the receiver is registered, because open returns at once while it
     * is null.
     */
    override fun initContext(context: Context) {
        usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From Tiramisu, registerReceiver takes an export flag; older versions take only the
        // receiver and filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        // The attach broadcast only reports devices plugged in later, so devices already present
        // are opened here.
        usbManager?.deviceList?.values?.forEach { open(it) }
    }

    /** Opens a mass-storage device the user has let the app use, and reads the label on it. */
    private fun open(device: AndroidUsbDevice) {
        val manager = usbManager ?: return
        // No permission request is made here, so a device the user has not allowed is skipped
        // until a later attach.
        if (connection != null || !manager.hasPermission(device)) return
        val usbInterface = (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE } ?: return
        val endpoints = (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
            .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        // The bulk-only transport needs one bulk IN and one bulk OUT endpoint; lacking either,
        // nothing is opened.
        val input = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: return
        val output = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: return
        val opened = manager.openDevice(device) ?: return
        // Passing true forces the interface away from any kernel driver that holds it.
        opened.claimInterface(usbInterface, true)
        // The fields are set before the worker starts, because the label read goes through
        // channel(), which reads them.
        connection = opened
        endpointIn = input
        endpointOut = output
        attached = device
        worker.execute {
            // The label's own data names it where its boot region carries no id.
            val data = DataCommand()
            // If the data command fails, run returns null, the id stays empty, and the label is
            // named by the system's device name.
            val id = if (run(data) != null) data.settings.labelId else ""
            attach(readLabel(id.ifEmpty { device.deviceName }))
        }
    }

    /**
     * The endpoints are left as they are; the next open replaces them before it sets connection.
     */
    private fun close() {
        connection?.close()
        connection = null
        attached = null
        detach()
    }

    override fun channel(): CommandLoop.Channel = object : CommandLoop.Channel {
        override fun exchange(command: BaseProtocol, request: ByteArray, timeoutMs: Long): CommandLoop.Reply? {
            val link = connection ?: return null
            val timeout = timeoutMs.toInt()
            // Any short write of the CBW fails the whole exchange with null.
            if (link.bulkTransfer(endpointOut, request, request.size, timeout) != request.size) return null
            // The CBW: data length (little-endian) at 8, direction at 12 (0x80 in).
            val dataLength = (request[8].toInt() and 0xFF) or ((request[9].toInt() and 0xFF) shl 8) or
                ((request[10].toInt() and 0xFF) shl 16) or ((request[11].toInt() and 0xFF) shl 24)
            // For example, bytes 00 04 00 00 at offsets 8 to 11 give 0x400, which is 1024 bytes,
            // two sectors. A data length of zero skips the data phase entirely, so data stays
            // empty.
            var data = ByteArray(0)
            if (dataLength > 0 && request[12].toInt() and 0x80 != 0) {
                data = receive(link, dataLength, timeout) ?: return null
            } else if (dataLength > 0) {
                // A write sends its payload as the next request of its stream.
                val payload = command.buildRequest()
                if (link.bulkTransfer(endpointOut, payload, payload.size, timeout) != payload.size) return null
            }
            // The 13-byte CSW is read after every data phase and returned as the reply; the
            // command parses it, and the data travels alongside.
            val csw = receive(link, CSW_LENGTH, timeout) ?: return null
            return CommandLoop.Reply(csw, data)
        }
    }

    /**
     * A single bulkTransfer may return fewer bytes than asked, so it loops. Each call asks only
     * for the remainder, reads into the start of the buffer, and appends; zero or a negative count
     * gives null.
     */
    private fun receive(link: UsbDeviceConnection, length: Int, timeout: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(length)
        while (out.size() < length) {
            val read = link.bulkTransfer(endpointIn, buffer, length - out.size(), timeout)
            if (read <= 0) return null
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    override fun readCommand(address: Int, length: Int): BaseProtocol = ChunkedTransfer(address, length, SECTOR)

    override fun dataCommand(address: Int): BaseProtocol = AlignedChunkReader(address, SECTOR)

    override fun writeCommand(address: Int, bytes: ByteArray): BaseProtocol = StreamChunkReader(address, bytes, SECTOR).asProtocol()

    override fun markCommand(): BaseProtocol = MarkPointCommand()

    /**
     * A reply whose mark points are not of the PagedReadCommand kind gives no points instead of
     * failing.
     */
    override fun markPoints(command: BaseProtocol): IntArray =
        ((command as MarkPointCommand).markPoints as? PagedReadCommand.MarkPoints)?.points() ?: IntArray(0)

    override fun bootCommand(): BaseProtocol = StatusCommand()

    override fun statusCommand(): BaseProtocol = LabelStatusCommand()

    override fun applyStatus(command: BaseProtocol, label: BleLabel) {
        val status = (command as LabelStatusCommand).labelStatus
        // A status reply without a state keeps the label's current state and updates only its
        // power.
        label.setStatus(status.state ?: label.getStatus(), status.power)
    }

    override fun readingCommand(): BaseProtocol = ShortQueryCommand()

    override fun reading(command: BaseProtocol): Sensor.Reading = (command as ShortQueryCommand).reading

    /**
     * The stream is reset before the command is wrapped, so it starts from its beginning.
     */
    override fun timeSyncCommand(): BaseProtocol = FixedChunkSource().apply { resetStream() }.asProtocol()

    override fun clockCommand(): BaseProtocol = ClockCommand()

    override fun clock(command: BaseProtocol): DeviceClockEvent = (command as ClockCommand).clockEvent

    override fun labelSetting(label: BleLabel, block: SiRegionBlocks.Block): LabelSetting = LabelSettingUsbImpl(label, block)

    override fun region(bytes: ByteArray): BaseLabelBuffer = HeaderedLabelStorage().apply { load(bytes) }

    companion object {
        private const val SECTOR = 512
        /**
         * The bulk-only CSW: the "USBS" signature, the 4-byte tag, the 4-byte residue and the
         * 1-byte status.
         */
        private const val CSW_LENGTH = 13
    }
}
