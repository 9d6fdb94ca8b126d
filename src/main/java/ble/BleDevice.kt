/*
 * Drives labels over Bluetooth LE. A scan collects advertising into AdvertisedLabel entries keyed
 * by address and reports them to adapterScanListener. connect opens GATT, and the callback then
 * marks the link up, discovers the service and enables notifications before reading the label on
 * worker. Each exchange clears the reply queue, writes the request and blocks until
 * onCharacteristicChanged queues a notification. The command factories pair each operation with
 * its command class, built with PIECE where they take an address.
 */
package ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Parcel
import app.command.CheckedCommand
import app.command.ClockPayload
import app.command.EncodedAddrCommand
import app.command.EncodedCommand
import app.command.EncodedFrameCommand
import app.command.ModeCommand
import app.command.PagedReadCommand
import app.command.PayloadCommand
import app.command.ShortQueryPayload
import app.command.StatusPayload
import app.label.BleLabel
import app.label.setting.BaseLabelBuffer
import app.protocol.BaseProtocol
import app.protocol.CommandLoop
import app.protocol.Sensor
import com.quadaria.label.driver.label.Device
import com.quadaria.label.driver.label.DeviceClockEvent
import com.quadaria.label.driver.label.FirmwareInfo
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.adapter.Adapter
import com.quadaria.label.driver.label.adapter.AdapterConnectListener
import com.quadaria.label.driver.label.adapter.AdapterDevice
import com.quadaria.label.driver.label.adapter.AdapterEvent
import com.quadaria.label.driver.label.adapter.AdapterScanListener
import com.quadaria.label.driver.label.ble.AdapterBle
import label.CommandDevice
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The BLE device: finds labels by their advertising, connects to one over GATT, and runs the
 * protocol commands in the frame codec, a request written to the label's write characteristic, the
 * reply notified on its notify characteristic.
 */
class BleDevice : CommandDevice(Device.TYPE_BLE), AdapterDevice {
    private var context: Context? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedAdapter: Adapter? = null
    /**
     * Written on the GATT callback thread and read from whichever thread calls isConnected or
     * disconnect.
     */
    @Volatile
    private var connected = false
    /**
     * Filled by onCharacteristicChanged and drained by exchange, so it is the only hand-off
     * between the callback thread and a running command.
     */
    private val replies = LinkedBlockingQueue<ByteArray>()
    /**
     * A LinkedHashMap, so onScanResult lists labels in the order they were first seen.
     */
    private val found = LinkedHashMap<String, AdapterBle>()
    /**
     * Lets only one of the timer and a manual stopScan finish a scan, so the end of a scan is
     * reported once.
     */
    private var scanning = false

    override var adapterScanListener: AdapterScanListener? = null
    override var adapterConnectListener: AdapterConnectListener? = null

    override val isEnabled: Boolean
        get() = bluetoothAdapter?.isEnabled == true

    override val labelChannelType: String = Label.CHANNEL_TYPE_BLE

    override fun initContext(context: Context) {
        this.context = context
        // Stays null when the service is not a BluetoothManager. isEnabled is then false, and
        // scanAdapter and connect return at once.
        bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    /**
     * One instance is kept so that stopScan stops the same scan that startScan began.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val adapter = parseAdvertising(result) ?: return
            // put returns null only for a new address, so onScan hears each label once per scan.
            // Later advertising from the same label still replaces the stored entry.
            if (found.put(adapter.getAddress(), adapter) == null) adapterScanListener?.onScan(adapter)
        }
    }

    override fun scanAdapter(timeMillis: Long) {
        // Returns without calling onScanStart when there is no adapter or it is turned off.
        val scanner = bluetoothAdapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return
        // A scan already running is stopped first, and that stop reports its results before the
        // list is cleared.
        if (scanning) stopScan()
        found.clear()
        scanning = true
        adapterScanListener?.onScanStart()
        scanner.startScan(scanCallback)
        postDelayed(timeMillis) { if (scanning) stopScan() }
    }

    override fun stopScan() {
        if (!scanning) return
        scanning = false
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        val listener = adapterScanListener
        // onScan(null) marks the end of the scan, and onScanResult then gets every label found.
        listener?.onScan(null)
        listener?.onScanResult(found.values.toList())
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The link is up before connectGatt returns it.
                this@BleDevice.gatt = gatt
                connected = true
                val event = AdapterEvent(this@BleDevice)
                post { adapterConnectListener?.onConnected(event) }
                // Discovery finishes in onServicesDiscovered, which sets up the characteristics
                // that exchange needs.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
                connected = false
                val event = AdapterEvent(this@BleDevice)
                post { adapterConnectListener?.onDisconnect(event) }
                detach()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = gatt.getService(SERVICE)
            val notify = service?.getCharacteristic(NOTIFY)
            writeCharacteristic = service?.getCharacteristic(WRITE)
            // Without both characteristics no exchange can work, so the listener gets onException
            // and the link is left open.
            if (notify == null || writeCharacteristic == null) {
                val event = AdapterEvent(this@BleDevice)
                post { adapterConnectListener?.onException(event) }
                return
            }
            gatt.setCharacteristicNotification(notify, true)
            val fallbackId = (connectedAdapter as? AdapterBle)?.getLabelId() ?: ""
            // The label is read on worker, not on this callback thread.
            worker.execute { attach(readLabel(fallbackId)) }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // Each notification becomes one queued reply.
            replies.offer(value)
        }
    }

    override fun connect(adapter: Adapter) {
        val bluetooth = bluetoothAdapter ?: return
        // Only one link is kept, so an open link is closed before the new one is made.
        if (gatt != null) disconnect()
        connectedAdapter = adapter
        replies.clear()
        gatt = bluetooth.getRemoteDevice(adapter.getAddress())
            .connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    override fun disconnect() {
        val current = gatt ?: return
        // gatt is cleared first, so any exchange that starts after this returns null, which
        // CommandLoop counts as a missing reply.
        gatt = null
        current.disconnect()
        current.close()
        // Reports the disconnect only if the link was up, and clears the flag so that the later
        // STATE_DISCONNECTED callback does not report it a second time.
        if (connected) {
            connected = false
            val event = AdapterEvent(this)
            post { adapterConnectListener?.onDisconnect(event) }
        }
        detach()
    }

    override fun isConnected(): Boolean = connected

    override fun channel(): CommandLoop.Channel = object : CommandLoop.Channel {
        override fun exchange(command: BaseProtocol, request: ByteArray, timeoutMs: Long): CommandLoop.Reply? {
            // null before services are discovered or after disconnect. CommandLoop then resets the
            // command and retries it.
            val link = gatt ?: return null
            val characteristic = writeCharacteristic ?: return null
            // Drops late notifications from an earlier request, so they cannot be taken as the
            // reply to this one.
            replies.clear()
            link.writeCharacteristic(characteristic, request, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            // Waits up to timeoutMs for the first notification and returns null if none arrives.
            return replies.poll(timeoutMs, TimeUnit.MILLISECONDS)?.let { CommandLoop.Reply(it) }
        }
    }

    override fun readCommand(address: Int, length: Int): BaseProtocol = CheckedCommand(address, length, PIECE)

    override fun dataCommand(address: Int): BaseProtocol = EncodedAddrCommand(address, PIECE)

    override fun writeCommand(address: Int, bytes: ByteArray): BaseProtocol = ModeCommand(address, bytes, PIECE)

    override fun markCommand(): BaseProtocol = PagedReadCommand()

    /**
     * Gives an empty array when the reply carried no mark points of this type.
     */
    override fun markPoints(command: BaseProtocol): IntArray =
        ((command as PagedReadCommand).markPoints as? PagedReadCommand.MarkPoints)?.points() ?: IntArray(0)

    override fun bootCommand(): BaseProtocol = PayloadCommand(StatusPayload())

    override fun statusCommand(): BaseProtocol = EncodedCommand()

    override fun applyStatus(command: BaseProtocol, label: BleLabel) {
        val status = (command as EncodedCommand).getLabelStatus()
        // A status with no state keeps the label's current state and updates only its power.
        label.setStatus(status.state ?: label.getStatus(), status.power)
    }

    override fun readingCommand(): BaseProtocol = PayloadCommand(ShortQueryPayload())

    override fun reading(command: BaseProtocol): Sensor.Reading = ((command as PayloadCommand).payload as ShortQueryPayload).getReading()

    override fun timeSyncCommand(): BaseProtocol = EncodedFrameCommand()

    override fun clockCommand(): BaseProtocol = PayloadCommand(ClockPayload())

    override fun clock(command: BaseProtocol): DeviceClockEvent =
        ((command as PayloadCommand).payload as ClockPayload).getClockEvent()

    override fun region(bytes: ByteArray): BaseLabelBuffer = BaseLabelBuffer(bytes)

    /**
     * A label's advertising: manufacturer data under MANUFACTURER_ID, label id (8 bytes text), state,
     * battery voltage in hundredths of a volt (16-bit), sensor type, flags (bit 0 one-off label,
     * bit 1 boot button, bit 2 recyclable), then the live temperature and humidity in tenths (16-bit each).
     */
    private fun parseAdvertising(result: ScanResult): AdapterBle? {
        // Devices without manufacturer data under MANUFACTURER_ID are left out of the scan.
        val data = result.scanRecord?.getManufacturerSpecificData(MANUFACTURER_ID) ?: return null
        // 17 bytes reach the end of the humidity field, at offsets 15 and 16.
        if (data.size < 17) return null
        // The id is read as ASCII, and trailing NUL padding is cut off.
        val labelId = String(data, 0, 8, Charsets.US_ASCII).trimEnd('\u0000')
        return AdvertisedLabel(
            result.device.address,
            result.scanRecord?.deviceName ?: labelId,
            labelId,
            result.rssi,
            data
        )
    }

    /** A label as its advertising describes it. */
    private class AdvertisedLabel(
        private val address: String,
        private val name: String,
        private val labelId: String,
        private val rssi: Int,
        private val data: ByteArray
    ) : AdapterBle {
        /**
         * Big-endian signed 16 bits. For example, bytes FF 38 give -200, which getTemp turns into
         * -20.0.
         */
        private fun short(at: Int): Int = ((data[at].toInt() shl 8) or (data[at + 1].toInt() and 0xFF)).toShort().toInt()
        /**
         * Flag bits are read from byte 12.
         */
        private fun flag(bit: Int) = (data[12].toInt() shr bit) and 1 == 1

        override fun getLabelId(): String = labelId
        override fun getName(): String = name
        override fun getAddress(): String = address
        override fun getRssi(): Int = rssi
        override fun getLabelStatus(): Byte = data[8]
        /**
         * Masked to unsigned, so bytes 01 2C give 300, which is 3.00 V.
         */
        override fun getPower(): Float = (short(9) and 0xFFFF) / 100f
        override fun getSensorType(): FirmwareInfo.SensorType =
            if (data[11].toInt() == 1) FirmwareInfo.SensorType.TEMP_RH else FirmwareInfo.SensorType.TEMP
        override fun isOneOffLabel(): Boolean = flag(0)
        override fun isHasBootButton(): Boolean = flag(1)
        /**
         * The state byte is read unsigned before it is compared with the status codes.
         */
        override fun isRecordingStatus(): Boolean = (data[8].toInt() and 0xFF) == Label.Status.RECORDING.status
        override fun isUnusedLabel(): Boolean = (data[8].toInt() and 0xFF) == Label.Status.IDLE.status
        override fun isLcdDevice(): Boolean = false
        override fun getTemp(): Float = short(13) / 10f
        /**
         * Integer division drops the tenths, so 570 gives 57. Labels that are not TEMP_RH give
         * null.
         */
        override fun getRh(): Int? = if (getSensorType() == FirmwareInfo.SensorType.TEMP_RH) short(15) / 10 else null
        /**
         * The normal flags and the work limits below are fixed values and are not read from the
         * advertising.
         */
        override fun isTempNormal(): Boolean = true
        override fun isRhNormal(): Boolean = true
        override fun getCustomRhWorkLimitedUp(): Float = 100f
        override fun getCustomRhWorkLimitedDown(): Float = 0f
        override fun getCustomTempWorkLimitedUp(): Float = 80f
        override fun getCustomTempWorkLimitedDown(): Float = -40f
        override fun getLabelTempWorkLimitedUp(): Float = 80f
        override fun getLabelTempWorkLimitedDown(): Float = -40f
        override fun describeContents(): Int = 0
        /**
         * Writes address, name, labelId, rssi and data in that order, and a reader must take them
         * back in the same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(address)
            dest.writeString(name)
            dest.writeString(labelId)
            dest.writeInt(rssi)
            dest.writeByteArray(data)
        }
    }

    companion object {
        /**
         * The service and both characteristics are 16-bit IDs within the Bluetooth base UUID.
         */
        val SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val WRITE: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        /**
         * The key under which parseAdvertising looks up the label's manufacturer data.
         */
        const val MANUFACTURER_ID = 0x5448

        /** Bytes of label memory one exchange moves. */
        private const val PIECE = 128
    }
}
