package app.util.buffer

import app.util.file.BcdCodec
import java.nio.ByteBuffer
import java.util.Calendar

/**
 * Reads the label's time fields and record slices out of a setting buffer.
 */
object BootTimeParser {
    /** The time whose eight-byte field starts at position: its seven BCD bytes follow the lead byte. */
    fun parseTime(buffer: ByteBuffer, position: Int): Calendar {
        val bcd = ByteArray(7)
        for (i in 0 until 7) bcd[i] = buffer.get(position + 1 + i)
        return BcdCodec.bcd2CalendarGMT8(bcd)
    }

    /** A copy of length bytes from start, as a buffer of its own. */
    fun slice(buffer: ByteBuffer, start: Int, length: Int): ByteBuffer {
        val bytes = ByteArray(length)
        for (i in 0 until length) bytes[i] = buffer.get(start + i)
        return ByteBuffer.wrap(bytes)
    }

    /** False for an erased (all 0xFF) slice. */
    fun hasData(buffer: ByteBuffer): Boolean = buffer.array().any { it != 0xFF.toByte() }
}
