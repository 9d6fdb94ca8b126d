// Stand-in for the hardware: a simulated temperature and humidity recorder label (a device is not
// rebuilt). It holds a memory image laid out as the label's firmware keeps it, a clock, and the
// samples its sensor will record once booted, and answers the requests the app sends it, which it
// parses itself. Its description (id, address, firmware, sensor, recyclable, samples) is input a
// user can change (see LabelSpec).
package labelsim

import java.nio.ByteBuffer
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToInt

/** What a simulated label is given: read from the example's labels file or made by a test. */
data class LabelSpec(
    val id: String,
    val address: String,
    val firmware: String = "V4.1",
    val humidity: Boolean = true,
    val recyclable: Boolean = false,
    val writePassword: String = "",
    val power: Float = 3.0f,
    /** What the sensor reads at each sample after a boot: temperature, and humidity (ignored without one). */
    val samples: List<Pair<Float, Float>> = emptyList()
)

class SimulatedLabel(val spec: LabelSpec, private val tag: String = "BTHS") {
    /** What the sensor reads at each sample of the next recording; the spec's samples at first. */
    var samples: List<Pair<Float, Float>> = spec.samples

    val memory: ByteArray = ByteArray(MEMORY_SIZE) { 0xFF.toByte() }
    private val image: ByteBuffer = ByteBuffer.wrap(memory)
    private val records = ArrayList<IntArray>() // sn, boot time (epoch s), start, end
    private val bootTimes = ArrayList<Long>()
    private var dataEnd = DATA_START
    var state = STATE_IDLE
        private set

    /** The label's clock: the phone's time plus the offset its last time sync left. */
    var clockOffsetMillis = 0L
    fun now(): Long = System.currentTimeMillis() + clockOffsetMillis

    init {
        put(0, tag.toByteArray())
        put(4, "V2".toByteArray())
        memory[6] = (if (spec.recyclable) 1 else 0).toByte()
        memory[7] = 0
        image.putFloat(8, SCALE)
        image.putFloat(12, 0f)
        image.putFloat(16, SCALE)
        image.putFloat(20, 0f)
        memory[24] = 1
        memory[25] = 0
        image.putInt(28, MEMORY_SIZE)
        image.putInt(32, 0)
        image.putInt(36, PAGE_ADDRESS)
        memory[96] = (if (spec.humidity) 1 else 0).toByte()
        text(97, 8, spec.firmware)
        image.putFloat(105, 80f)
        image.putFloat(109, -40f)
        text(113, 8, "")
        text(121, 8, spec.writePassword)
        text(129, 16, spec.id)
    }

    /** Answers a BLE request frame with a reply frame. */
    fun handleFrame(frame: ByteArray): ByteArray {
        val payload = unframe(frame) ?: return frame(byteArrayOf(STATUS_BAD_FRAME))
        return frame(handle(payload))
    }

    /** Runs one request payload; the reply payload starts with the status byte. */
    fun handle(request: ByteArray): ByteArray {
        val op = request[0].toInt() and 0xFF
        return when {
            op == 0x78 -> read(int(request, 1), ((request[5].toInt() and 0xFF) shl 8) or (request[6].toInt() and 0xFF))
            op == 0x7A || op == 0x79 -> write(int(request, 1), request.copyOfRange(5, request.size))
            op == 0x7E -> byteArrayOf(0)
            op == 0x71 && request[1].toInt() == 0x03 -> syncClock(request.copyOfRange(2, 9))
            op == 0x71 && request[1].toInt() == 0x05 -> status()
            // The mark block: its count byte (no marks) and ten unused pairs.
            op == 0x71 && request[1].toInt() == 0x07 -> ByteArray(21)
            op == 0x02 && request[1].toInt() == 0x71 -> normal(request[2].toInt())
            else -> byteArrayOf(STATUS_UNKNOWN)
        }
    }

    fun normal(code: Int): ByteArray = when (code) {
        0x01 -> boot()
        0x02 -> byteArrayOf(0, 0) + bcd(now())
        0x04 -> reading()
        0x05 -> byteArrayOf(0) + spec.id.padEnd(8, '\u0000').take(8).toByteArray() +
            byteArrayOf(if (spec.humidity) 1 else 0) + spec.firmware.padEnd(8, '\u0000').toByteArray()
        else -> byteArrayOf(STATUS_UNKNOWN)
    }

    private val usbReplies = java.util.ArrayDeque<Byte>()
    private var pendingWrite: Pair<Int, ByteArray>? = null // address, CSW to send once the data came

    /**
     * Takes what the app sends on the bulk OUT endpoint: a CBW (USB mass storage), or the data of
     * the WRITE(10) it announced. READ(10) and WRITE(10) address the memory in 512-byte blocks;
     * other command blocks are the label's own requests (0x02 0x71 code, or a frame) with a
     * checksum byte, answered in exactly the data length the CBW asks, the last byte a checksum.
     */
    fun usbOut(bytes: ByteArray) {
        pendingWrite?.let { (address, csw) ->
            write(address, bytes.copyOf(minOf(bytes.size, MEMORY_SIZE - address)))
            pendingWrite = null
            queue(csw)
            return
        }
        if (bytes.size < 15 || String(bytes, 0, 4) != "USBC") return
        val tag = bytes.copyOfRange(4, 8)
        val length = ByteBuffer.wrap(bytes, 8, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int
        val block = bytes.copyOfRange(15, 15 + bytes[14])
        val csw = "USBS".toByteArray() + tag + ByteArray(5)
        when (block[0].toInt() and 0xFF) {
            0x28 -> {
                val address = int(block, 2) * 512
                queue(memory.copyOfRange(address, minOf(MEMORY_SIZE, address + length)).copyOf(length))
                queue(csw)
            }
            0x2A -> pendingWrite = int(block, 2) * 512 to csw
            else -> {
                val request = block.copyOf(block.size - 1)
                val reply = if (request[0].toInt() == 0x02) {
                    normal(request[2].toInt()).copyOf(length - 1)
                } else {
                    val payload = unframe(request) ?: byteArrayOf(STATUS_BAD_FRAME)
                    frame(handle(payload).copyOf(length - 2))
                }
                queue(reply + reply.fold(0) { acc, b -> acc + b }.toByte())
                queue(csw)
            }
        }
    }

    /** Gives what the label sends on the bulk IN endpoint; the count given. */
    fun usbIn(buffer: ByteArray, offset: Int, length: Int): Int {
        var count = 0
        while (count < length && usbReplies.isNotEmpty()) buffer[offset + count++] = usbReplies.poll()
        return if (count == 0) -1 else count
    }

    private fun queue(bytes: ByteArray) = bytes.forEach { usbReplies.add(it) }

    private fun read(address: Int, length: Int): ByteArray {
        if (address < 0 || address + length > MEMORY_SIZE) return byteArrayOf(STATUS_BAD_ADDRESS)
        return byteArrayOf(0) + memory.copyOfRange(address, address + length)
    }

    private fun write(address: Int, data: ByteArray): ByteArray {
        if (address < 0 || address + data.size > MEMORY_SIZE) return byteArrayOf(STATUS_BAD_ADDRESS)
        System.arraycopy(data, 0, memory, address, data.size)
        if (spec.recyclable && address in PAGE_ADDRESS until PAGE_ADDRESS + PAGE_SIZE) layRecords()
        return byteArrayOf(0)
    }

    private fun syncClock(bcdTime: ByteArray): ByteArray {
        clockOffsetMillis = fromBcd(bcdTime) - System.currentTimeMillis()
        return byteArrayOf(0)
    }

    private fun status(): ByteArray {
        val centivolts = (spec.power * 100).roundToInt()
        return byteArrayOf(0, state.toByte(), (centivolts shr 8).toByte(), centivolts.toByte())
    }

    private fun reading(): ByteArray {
        val (t, h) = samples.firstOrNull() ?: (0f to 0f)
        val rawT = (t * 100).roundToInt() + 4685
        val rawH = if (spec.humidity) (h * 100).roundToInt() else 0
        return byteArrayOf(0, (rawT shr 8).toByte(), rawT.toByte(), (rawH shr 8).toByte(), rawH.toByte())
    }

    /**
     * Starts recording under the setting in its page: stamps the boot time and where the samples
     * start into the setting, and records the samples its sensor takes, one every sample interval.
     */
    private fun boot(): ByteArray {
        val length = short(PAGE_ADDRESS)
        if (length <= 0 || length == 0xFFFF) return byteArrayOf(STATUS_NOT_CONFIGURED)
        val bootTime = now()
        val start = if (spec.recyclable) dataEnd else DATA_START
        if (!spec.recyclable) java.util.Arrays.fill(memory, DATA_START, MEMORY_SIZE, 0xFF.toByte())
        put(PAGE_ADDRESS + 20, byteArrayOf(0) + bcd(bootTime))
        image.putInt(PAGE_ADDRESS + 56, start)
        var at = start
        for ((t, h) in samples) {
            if (at + 4 > MEMORY_SIZE) break
            image.putShort(at, (t / SCALE).roundToInt().toShort())
            image.putShort(at + 2, (if (spec.humidity) (h / SCALE).roundToInt() else 0).toShort())
            at += 4
        }
        dataEnd = at
        if (spec.recyclable) {
            records.lastOrNull()?.let { it[3] = start }
            records.add(intArrayOf(records.size, 0, start, -1))
            bootTimes.add(bootTime)
            layRecords()
        }
        state = STATE_RECORDING
        return byteArrayOf(0)
    }

    /** A recyclable label keeps its boot records right after the setting in its page. */
    private fun layRecords() {
        val length = short(PAGE_ADDRESS)
        if (length <= 0 || length == 0xFFFF) return
        val from = PAGE_ADDRESS + length
        java.util.Arrays.fill(memory, from, PAGE_ADDRESS + PAGE_SIZE, 0xFF.toByte())
        records.forEachIndexed { i, record ->
            val at = from + i * 16
            put(at, byteArrayOf(record[0].toByte()) + bcd(bootTimes[i]))
            image.putInt(at + 8, record[2])
            image.putInt(at + 12, record[3])
        }
    }

    private fun put(at: Int, bytes: ByteArray) = System.arraycopy(bytes, 0, memory, at, bytes.size)

    private fun text(at: Int, length: Int, value: String) {
        val bytes = ByteArray(length)
        value.toByteArray().copyInto(bytes, 0, 0, minOf(length, value.length))
        put(at, bytes)
    }

    private fun short(at: Int): Int = ((memory[at].toInt() and 0xFF) shl 8) or (memory[at + 1].toInt() and 0xFF)

    private fun int(bytes: ByteArray, at: Int): Int = ByteBuffer.wrap(bytes, at, 4).int

    companion object {
        const val MEMORY_SIZE = 0x10000
        const val PAGE_ADDRESS = 0x400
        const val PAGE_SIZE = 0x1000
        const val DATA_START = 0x2000
        const val SCALE = 0.1f
        const val STATE_IDLE = 0xAA
        const val STATE_RECORDING = 0x55
        private const val STATUS_BAD_FRAME: Byte = 0x0C
        private const val STATUS_UNKNOWN: Byte = 0x0F
        private const val STATUS_BAD_ADDRESS: Byte = 0x04
        private const val STATUS_NOT_CONFIGURED: Byte = 0x30
        private val ZONE: TimeZone = TimeZone.getTimeZone("GMT+8")

        /** The label's time: a lead byte (0) is not part of it; seven BCD bytes, century first, GMT+8. */
        fun bcd(millis: Long): ByteArray {
            val c = Calendar.getInstance(ZONE).apply { timeInMillis = millis }
            val fields = intArrayOf(c.get(Calendar.YEAR) / 100, c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))
            return ByteArray(7) { ((fields[it] / 10) shl 4 or (fields[it] % 10)).toByte() }
        }

        fun fromBcd(bytes: ByteArray): Long {
            val f = IntArray(7) { ((bytes[it].toInt() shr 4) and 0x0F) * 10 + (bytes[it].toInt() and 0x0F) }
            return Calendar.getInstance(ZONE).apply {
                clear()
                set(f[0] * 100 + f[1], f[2] - 1, f[3], f[4], f[5], f[6])
            }.timeInMillis
        }

        /** A frame: the payload, then the low byte of 0xF2 plus the payload's byte sum. */
        fun frame(payload: ByteArray): ByteArray = payload + (0xF2 + payload.sum()).toByte()

        fun unframe(frame: ByteArray): ByteArray? {
            if (frame.size < 2) return null
            val payload = frame.copyOf(frame.size - 1)
            return if ((0xF2 + payload.sum()).toByte() == frame.last()) payload else null
        }

        private fun ByteArray.sum(): Int = fold(0) { acc, b -> acc + (b.toInt() and 0xFF) }
    }
}
