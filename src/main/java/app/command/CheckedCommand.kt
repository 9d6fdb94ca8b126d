/*
 * Wraps a base read command in FrameCodec framing: read frames from the base class are encoded on
 * the way out, and replies are decoded by the codec before the base class parses or decodes them.
 */
package app.command

import device.protocol.BaseReadCommand

class CheckedCommand(
    startAddr: Int,
    length: Int,
    pieceLength: Int
) : BaseReadCommand(startAddr, length, pieceLength) {

    private val codec = FrameCodec(this)

    override fun parseResponse(response: ByteArray): Byte {
        // FAILED when the frame cannot be decoded.
        val decoded = codec.decode(response) ?: return FAILED
        return super.parseResponse(decoded)
    }

    override fun buildRead(addr: Int, length: Int): ByteArray {
        return codec.encode(super.buildRead(addr, length))
    }

    override fun decode(data: ByteArray): ByteArray? {
        // The result is null unless the codec reports status zero for the raw reply.
        val status = codec.parseResponse(data) == 0.toByte()
        if (!status) return null
        val decoded = codec.decode(data) ?: return null
        return super.decode(decoded)
    }

    companion object {
        private val CHECK_FLAG = 242
    }
}
