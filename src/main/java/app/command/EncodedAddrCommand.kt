/*
 * Adds FrameCodec framing to a base address command: its read frames are encoded, and replies are
 * decoded before they reach the base parser.
 */
package app.command

import device.protocol.BaseAddrCommand

class EncodedAddrCommand(
    startAddr: Int,
    pieceLength: Int
) : BaseAddrCommand(startAddr, pieceLength) {

    private val codec = FrameCodec(this)

    override fun parseResponse(response: ByteArray): Byte {
        // FAILED when the frame cannot be decoded.
        val decoded = codec.decode(response) ?: return FAILED
        return super.parseResponse(decoded)
    }

    override fun buildRead(addr: Int, targetLength: Int): ByteArray {
        return this.codec.encode(super.buildRead(addr, targetLength))
    }

    override fun decode(data: ByteArray): ByteArray? {
        // Decoding runs only when the codec's status for the raw reply is zero; otherwise, or if
        // decoding fails, the result is null.
        val status = codec.parseResponse(data) == 0.toByte()
        if (!status) return null
        val decoded = codec.decode(data) ?: return null
        return super.decode(decoded)
    }
}
