/*
 * Sends one bulk-data request through cbwBuilder().buildCommand and decodes the reply:
 * cbwBuilder().encode processes it first, then the payload decodes the result. next() marks this
 * single step done and reset() makes it runnable again.
 */
package app.chunk

import app.command.BulkDataPayload
import app.protocol.BaseCommand

class BulkDataCommand : BaseCommand() {
    private val payloadBuilder: BulkDataPayload
    override var isDone = false
    override fun parseResponse(response: ByteArray): Byte = cbwBuilder().parseResponse(response)
    override fun encode(data: ByteArray): ByteArray? {
        return cbwBuilder().encode(data)?.let { payloadBuilder.decode(it) }
    }

    override val timeout: Int = 0
    override val length: Int = 0
    override val isFirst: Boolean
        get() = !isDone

    override fun next() {
        isDone = true
    }

    override fun reset() {
        isDone = false
    }

    override val written: Int = 0

    /**
     * Passed as buildCommand's responseLength, which CbwCommandBuilder writes as the CBW transfer
     * length, so 18 bytes.
     */
    override val commandCode: Int = 0x12
    override fun buildRequest(): ByteArray {
        return cbwBuilder().buildCommand(payloadBuilder.buildRequest(), commandCode)
    }

    init {
        payloadBuilder = BulkDataPayload()
    }
}
