package com.quadaria.label.driver.label

/**
 * A label's id on its channel: the id text as the label reports it, and as BCD digits where the id
 * is all digits.
 */
class LabelIdentifier(val channelType: String, private val id: String) {
    fun toBytes(): ByteArray {
        val digits = id.filter { it.isDigit() }.let { if (it.length % 2 == 0) it else "0$it" }
        return ByteArray(digits.length / 2) { i ->
            (((digits[i * 2] - '0') shl 4) or (digits[i * 2 + 1] - '0')).toByte()
        }
    }
}
