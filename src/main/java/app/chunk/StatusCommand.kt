/*
 * Polls device availability with a command built by cbwBuilder() and exposes the flag the payload
 * decodes from the reply. It is a single step: isFirst is true until next() marks it done, and
 * reset() rearms it.
 */
package app.chunk

import app.command.StatusPayload
import app.protocol.Availability
import app.protocol.BaseCommand

class StatusCommand : BaseCommand(), Availability {
    private val payloadBuilder: StatusPayload
    override var isDone = false
    override val timeout: Int = 0
    override fun parseResponse(response: ByteArray): Byte = cbwBuilder().parseResponse(response)
    override fun encode(data: ByteArray): ByteArray? {
        return cbwBuilder().encode(data)?.let { payloadBuilder.decode(it) }
    }

    override val isFirst: Boolean
        get() = !isDone

    override fun next() {
        isDone = true
    }

    override fun reset() {
        isDone = false
    }

    override val written: Int = 0

    override val length: Int = 0
    /**
     * CBW transfer length passed to buildCommand: 3 bytes.
     */
    override val commandCode: Int = 0x0003
    override fun buildRequest(): ByteArray {
        return cbwBuilder().buildCommand(payloadBuilder.buildRequest(), commandCode)
    }

    /**
     * Read it after encode has given a reply to the payload.
     */
    override val isAvailable: Boolean
        get() = payloadBuilder.getIsAvailable()

    init {
        payloadBuilder = StatusPayload()
    }
}
