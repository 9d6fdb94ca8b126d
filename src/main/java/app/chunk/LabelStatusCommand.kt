/*
 * Asks for the label status with a command built by cbwBuilder() and exposes the status the
 * payload decodes from the reply. It is a single step: next() sets done, and reset() clears it
 * through clearDone(), which callers can also use directly.
 */
package app.chunk

import app.command.EncodedCommand
import app.protocol.BaseCommand
import app.protocol.LabelStatusProvider
import device.protocol.LabelStatusReader

class LabelStatusCommand : BaseCommand(), LabelStatusProvider {
    private val payloadBuilder: EncodedCommand
    override var isDone = false
    override val timeout: Int = 0
    override val length: Int = 0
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
        clearDone()
    }

    fun clearDone() {
        isDone = false
    }

    override val written: Int = 0
    /**
     * CBW transfer length passed to buildCommand: 11 bytes.
     */
    override val commandCode: Int = 0x0B
    override fun buildRequest(): ByteArray {
        return cbwBuilder().buildCommand(payloadBuilder.buildRequest(), commandCode)
    }


    /**
     * Read it after encode has passed a reply to the payload.
     */
    override val labelStatus: LabelStatusReader.Status
        get() = payloadBuilder.getLabelStatus()

    init {
        payloadBuilder = EncodedCommand()
    }
}
