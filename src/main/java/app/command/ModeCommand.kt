/*
 * A normal-mode chunked writer whose frames are encoded by a FrameCodec, and whose replies are
 * status-checked and decoded by it.
 */
package app.command

import device.protocol.ChunkedWriter

class ModeCommand(
    startAddr: Int,
    data: ByteArray,
    pieceLength: Int
) : ChunkedWriter(startAddr, data, pieceLength, ChunkedWriter.WriteMode.MODE_NORMAL) {

    val codec: FrameCodec by lazy { FrameCodec(this) }

    override fun buildFrame(addr: Int, payload: ByteArray): ByteArray {
        val frame = super.buildFrame(addr, payload)
        return codec.encode(frame)
    }

    override fun decode(data: ByteArray): ByteArray? {
        val status = codec.parseResponse(data) == 0.toByte()
        if (!status) return null
        // Throws if decode returns null even though the status check passed.
        val decoded = codec.decode(data)!!
        return super.decode(decoded)
    }

    companion object
}
