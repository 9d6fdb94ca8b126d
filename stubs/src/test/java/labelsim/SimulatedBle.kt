// Stand-in for the hardware's radio side: puts simulated labels in BLE range under Robolectric. Each
// label advertises (a scan result on the adapter's LE scanner) and accepts GATT connections: it
// offers the label service, takes each request written to its write characteristic and notifies
// its reply on the notify characteristic.
package labelsim

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.UUID

object SimulatedBle {
    private val SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    private val WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
    private val NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
    private const val MANUFACTURER_ID = 0x5448

    /** Puts the labels in range of the phone's Bluetooth adapter; they answer from then on. */
    fun bringInRange(context: Context, labels: List<SimulatedLabel>) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val shadowAdapter = shadowOf(adapter)
        val wasEnabled = adapter.isEnabled
        // The LE scanner is only handed out while the radio is on; the adapter keeps the one it made.
        shadowAdapter.setEnabled(true)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        shadowAdapter.setEnabled(wasEnabled)
        for (label in labels) {
            val device = adapter.getRemoteDevice(label.spec.address)
            shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt, label) }
            scanner.addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertising(label)), -60, 0L))
        }
    }

    /** Offers the label service on a new GATT connection, and answers what is written to it. */
    private fun accept(gatt: BluetoothGatt, label: SimulatedLabel) {
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, characteristic, status)
                app.onCharacteristicChanged(gatt, notify, label.handleFrame(characteristic.value))
            }
        })
        shadow.notifyConnection(label.spec.address)
    }

    /**
     * The label's advertising: its id as the device name, and manufacturer data: id (8 bytes),
     * state, voltage in hundredths of a volt, sensor, flags (bit 2 recyclable), live temperature and
     * humidity in tenths.
     */
    private fun advertising(label: SimulatedLabel): ByteArray {
        val spec = label.spec
        val (t, h) = spec.samples.firstOrNull() ?: (0f to 0f)
        val data = ByteBuffer.allocate(17)
        data.put(spec.id.padEnd(8, '\u0000').take(8).toByteArray())
        data.put(label.state.toByte())
        data.putShort((spec.power * 100).toInt().toShort())
        data.put((if (spec.humidity) 1 else 0).toByte())
        data.put(((if (spec.recyclable) 4 else 0) or 2).toByte())
        data.putShort((t * 10).toInt().toShort())
        data.putShort((h * 10).toInt().toShort())
        val name = spec.id.toByteArray()
        val manufacturer = byteArrayOf((MANUFACTURER_ID and 0xFF).toByte(), (MANUFACTURER_ID shr 8).toByte()) + data.array()
        return byteArrayOf((name.size + 1).toByte(), 0x09) + name +
            byteArrayOf((manufacturer.size + 1).toByte(), 0xFF.toByte()) + manufacturer
    }
}
