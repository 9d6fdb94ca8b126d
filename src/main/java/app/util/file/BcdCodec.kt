package app.util.file

import java.util.Calendar
import java.util.TimeZone

/**
 * The label's clock format: eight bytes, a lead byte (0) then the time as seven BCD bytes, century,
 * year, month, day, hour, minute, second, in the label's zone, GMT+8. Readers take the seven BCD bytes.
 */
object BcdCodec {
    private val LABEL_ZONE: TimeZone = TimeZone.getTimeZone("GMT+8")

    fun toBcd(millis: Long): ByteArray {
        val calendar = Calendar.getInstance(LABEL_ZONE).apply { timeInMillis = millis }
        val year = calendar.get(Calendar.YEAR)
        return byteArrayOf(
            0,
            bcd(year / 100),
            bcd(year % 100),
            bcd(calendar.get(Calendar.MONTH) + 1),
            bcd(calendar.get(Calendar.DAY_OF_MONTH)),
            bcd(calendar.get(Calendar.HOUR_OF_DAY)),
            bcd(calendar.get(Calendar.MINUTE)),
            bcd(calendar.get(Calendar.SECOND))
        )
    }

    fun currentBcdTime(): ByteArray = toBcd(System.currentTimeMillis())

    fun currentTime(): ByteArray = currentBcdTime()

    /**
     * The seven BCD bytes as a GMT+8 calendar. Bytes that are no BCD digits (an unwritten 0xFF field)
     * give the epoch rather than an error.
     */
    fun bcd2CalendarGMT8(bytes: ByteArray): Calendar {
        val calendar = Calendar.getInstance(LABEL_ZONE)
        calendar.clear()
        val digits = bytes.take(7).map { value(it) }
        if (digits.size < 7 || digits.any { it < 0 }) {
            calendar.timeInMillis = 0
            return calendar
        }
        calendar.set(digits[0] * 100 + digits[1], digits[2] - 1, digits[3], digits[4], digits[5], digits[6])
        return calendar
    }

    /** The BCD digits from offset to the end, as text. */
    fun bcdToStr(bytes: ByteArray, offset: Int): String {
        val builder = StringBuilder()
        for (i in offset until bytes.size) {
            builder.append((bytes[i].toInt() shr 4) and 0x0F).append(bytes[i].toInt() and 0x0F)
        }
        return builder.toString()
    }

    private fun bcd(value: Int): Byte = (((value / 10) shl 4) or (value % 10)).toByte()

    private fun value(b: Byte): Int {
        val high = (b.toInt() shr 4) and 0x0F
        val low = b.toInt() and 0x0F
        return if (high > 9 || low > 9) -1 else high * 10 + low
    }
}
