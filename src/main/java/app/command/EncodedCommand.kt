/*
 * Adds FrameCodec framing to a base write command, and stores each successfully decoded reply as
 * mark points.
 */
package app.command

import device.protocol.BaseWriteCommand

class EncodedCommand : BaseWriteCommand() {

    private val codec = FrameCodec(this)

    override fun parseResponse(response: ByteArray): Byte {
        // A frame the codec cannot decode yields -1 without reaching the base parser.
        val decoded = codec.decode(response) ?: return (-1).toByte()
        return super.parseResponse(decoded)
    }

    @Throws(CloneNotSupportedException::class)
    override fun buildRequest(): ByteArray {
        return this.codec.encode(super.buildRequest())
    }

    override fun decode(data: ByteArray): ByteArray? {
        val decoded = codec.decode(data)
        if (decoded != null) {
            // false selects the raw layout, where the count byte is prepended rather than read
            // from the data.
            setMarkPoints(PagedReadCommand.MarkPoints(decoded, false))
        }
        return decoded
    }
}
