// Stand-in for the hardware's USB side: plugs a simulated label into the phone under Robolectric. The
// label shows as a USB mass-storage device with two bulk endpoints; ShadowLabelUsbConnection (a
// Robolectric UsbDeviceConnection shadow) carries the app's bulk transfers to and from it.
package labelsim

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

object SimulatedUsb {
    /** The label plugged in now. */
    @Volatile
    var plugged: SimulatedLabel? = null

    /** Plugs the label in (the user lets the app use it) and tells the apps, as Android does. */
    fun plugIn(context: Context, label: SimulatedLabel): UsbDevice {
        val usbInterface = UsbInterface(0, 0, "label", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)
        usbInterface.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        ))
        val configuration = UsbConfiguration(1, "label", 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d6b, 0x0104, 0, 0, 0, "label maker", label.spec.id,
            "1.0", arrayOf(configuration), label.spec.id, false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?): String = label.spec.id
            })
        plugged = label
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(manager).addOrUpdateUsbDevice(device, true)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        return device
    }
}

/** Carries bulk transfers between the app and the plugged label. */
@Implements(UsbDeviceConnection::class)
class ShadowLabelUsbConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val label = SimulatedUsb.plugged ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_IN) return label.usbIn(buffer, offset, length)
        label.usbOut(buffer.copyOfRange(offset, offset + length))
        return length
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)
}
