package app.command

import app.protocol.Sensor
import app.util.file.BcdCodec
import com.quadaria.label.driver.label.DeviceClockEvent
import device.protocol.ProtocolSettings

/**
 * The normal commands a USB label takes inside a CBW: 0x02, 0x71 and the command's code. A reply
 * reaches decode with its checksum byte already taken off.
 */
abstract class NormalPayload(private val code: Byte) {
    open fun buildRequest(): ByteArray = byteArrayOf(0x02, 0x71, code)

    abstract fun decode(data: ByteArray): ByteArray?
}

/** Boots the label; the reply is its status byte. */
class StatusPayload : NormalPayload(0x01) {
    private var available = false

    override fun decode(data: ByteArray): ByteArray? {
        available = data.isNotEmpty() && data[0] == 0.toByte()
        return data
    }

    fun getIsAvailable(): Boolean = available
}

/** Reads the label's clock: status byte, then the eight-byte BCD time. */
class ClockPayload : NormalPayload(0x02) {
    private var clock: java.util.Calendar? = null

    override fun decode(data: ByteArray): ByteArray? {
        clock = if (data.size >= 9 && data[0] == 0.toByte()) BcdCodec.bcd2CalendarGMT8(data.copyOfRange(2, 9)) else null
        return data
    }

    fun getClockEvent(): DeviceClockEvent = DeviceClockEvent(this, clock)
}

/** A live reading: status byte, then the sensor's raw temperature and humidity (Sensor.Reading); null when refused. */
class ShortQueryPayload : NormalPayload(0x04) {
    private var reading: Sensor.Reading? = null

    override fun decode(data: ByteArray): ByteArray? {
        reading = if (data.size >= 5 && data[0] == 0.toByte()) Sensor.Reading(data) else null
        return data.takeIf { reading != null }
    }

    fun getReading(): Sensor.Reading = reading ?: throw IllegalStateException("no reading from the label")
}

/** The label's data: status byte, then ProtocolSettings.Settings. */
class DataPayload : NormalPayload(0x05) {
    private var settings: ProtocolSettings.Settings? = null

    override fun decode(data: ByteArray): ByteArray? {
        if (data.isEmpty() || data[0] != 0.toByte()) return null
        val body = data.copyOfRange(1, data.size)
        settings = ProtocolSettings.Settings(body)
        return body
    }

    fun getSettings(): ProtocolSettings.Settings = settings ?: ProtocolSettings.Settings(ByteArray(0))
}

/** The label's data in one block, as DataPayload reads it, kept as bytes. */
class BulkDataPayload : NormalPayload(0x06) {
    override fun decode(data: ByteArray): ByteArray? =
        if (data.isEmpty() || data[0] != 0.toByte()) null else data.copyOfRange(1, data.size)
}
