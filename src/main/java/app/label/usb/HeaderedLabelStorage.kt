/*
 * Checks and writes a fixed four-byte header at the start of the inherited buffer. The buffer
 * counts as valid when it begins with that header plus either version suffix from BaseLabelBuffer;
 * otherwise the base class decides.
 */
package app.label.usb

import app.label.setting.BaseLabelBuffer

class HeaderedLabelStorage() : BaseLabelBuffer() {

    companion object {
        private val HEADER = byteArrayOf('U'.code.toByte(), 'T'.code.toByte(), 'H'.code.toByte(), 'S'.code.toByte())
    }

    /**
     * Reads from position 0, so the buffer position is left just past the compared bytes.
     */
    private fun hasHeaderV1(): Boolean {
        val headerV1 = HEADER + BaseLabelBuffer.getHeaderSuffixV1()
        val buff = ByteArray(headerV1.size)
        buffer.position(0)
        buffer.get(buff)
        return headerV1.contentEquals(buff)
    }

    private fun hasHeaderV2(): Boolean {
        val headerV2 = HEADER + BaseLabelBuffer.getHeaderSuffixV2()
        val buff = ByteArray(headerV2.size)
        buffer.position(0)
        buffer.get(buff)
        return headerV2.contentEquals(buff)
    }

    override fun resetHeader() {
        super.resetHeader()
        buffer.position(0)
        buffer.put(HEADER)
    }

    // Falls back to the base check when neither header variant matches.
    override fun isValid(): Boolean {
        val headered = hasHeaderV1() || hasHeaderV2()
        if (!headered) return super.isValid()
        return headered
    }

}
