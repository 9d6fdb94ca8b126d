package app.command

import app.protocol.BaseCommand

/**
 * A normal command (boot, clock, live reading) sent to a BLE label in the frame codec: one exchange,
 * whose reply payload (status byte first) the payload decodes.
 */
class PayloadCommand(val payload: NormalPayload) : BaseCommand() {
    private val codec = FrameCodec(this)

    override fun buildRequest(): ByteArray = codec.encode(payload.buildRequest())

    override fun parseResponse(response: ByteArray): Byte = codec.parseResponse(response)

    override fun decode(data: ByteArray): ByteArray? = codec.decode(data)?.let { payload.decode(it) }
}
