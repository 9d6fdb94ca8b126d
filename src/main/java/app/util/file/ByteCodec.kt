package app.util.file

/**
 * Byte and text conversions of the label's memory and its commands. "High" forms are big-endian,
 * the label's own order; toIntBytes and toInt are little-endian, the order of the USB mass-storage
 * CBW and CSW fields. Text is UTF-8.
 */
object ByteCodec {
    private val HEX = "0123456789ABCDEF".toCharArray()

    fun bytesToHex(bytes: ByteArray): String {
        val chars = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            chars[i * 2] = HEX[(bytes[i].toInt() shr 4) and 0x0F]
            chars[i * 2 + 1] = HEX[bytes[i].toInt() and 0x0F]
        }
        return String(chars)
    }

    /** The bytes as hex digits, as the settings print their codes and serials. */
    fun bytesToString(bytes: ByteArray): String = bytesToHex(bytes)

    /** Text up to the first 0x00 or 0xFF (the field's padding). */
    fun decodeText(bytes: ByteArray): String {
        var end = 0
        while (end < bytes.size && bytes[end] != 0.toByte() && bytes[end] != 0xFF.toByte()) end++
        return String(bytes, 0, end, Charsets.UTF_8)
    }

    fun encodeText(text: String): ByteArray? = text.toByteArray(Charsets.UTF_8)

    fun stringToBytes(text: String): ByteArray? = encodeText(text)

    fun stringToByte(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)

    fun toBytes(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)

    fun toText(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

    fun intToBytes(value: Int): ByteArray = toHighIntBytes(value)

    fun shortToBytes(value: Short): ByteArray = toHighShortBytes(value)

    fun toHighIntBytes(value: Int): ByteArray =
        byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())

    fun toHighShortBytes(value: Short): ByteArray =
        byteArrayOf((value.toInt() shr 8).toByte(), value.toByte())

    fun toIntBytes(value: Int): ByteArray =
        byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte())

    fun toInt(bytes: ByteArray): Int =
        (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8) or
            ((bytes[2].toInt() and 0xFF) shl 16) or ((bytes[3].toInt() and 0xFF) shl 24)

    /** The unsigned big-endian 16-bit value at offset. */
    fun readShort(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
}

/** The text as the bytes that a BLE setting stores after its header. */
fun String.toBytesToWriteIntoLabel(): ByteArray = ByteCodec.toBytes(this)
