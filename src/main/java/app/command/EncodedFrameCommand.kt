/*
 * Wraps a status response handler in FrameCodec framing: requests are encoded, and replies are
 * decoded before the base class handles them.
 */
package app.command

import device.protocol.StatusResponseHandler

class EncodedFrameCommand : StatusResponseHandler() {
    private val codec = FrameCodec(this)

    override fun parseResponse(response: ByteArray): Byte {
        // -1 marks a reply the codec could not decode.
        val decoded = codec.decode(response) ?: return (-1).toByte()
        return super.parseResponse(decoded)
    }

    override fun buildRequest(): ByteArray {
        return codec.encode(super.buildRequest())
    }

    override fun decode(data: ByteArray): ByteArray? {
        val decoded = codec.decode(data) ?: return null
        return super.decode(decoded)
    }
}
