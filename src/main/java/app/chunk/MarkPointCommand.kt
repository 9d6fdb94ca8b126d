/*
 * Reads mark points with a command built by cbwBuilder() and exposes them as MarkPoints.Result
 * decoded from the reply. It is a single step: isFirst is true until next() marks it done, and
 * isDone can be set only from this class or its subclasses.
 */
package app.chunk

import app.command.PagedReadCommand
import app.protocol.BaseCommand
import app.protocol.MarkPoints

class MarkPointCommand : BaseCommand(), MarkPoints {
    private val payloadBuilder: PagedReadCommand
    override fun parseResponse(response: ByteArray): Byte = cbwBuilder().parseResponse(response)
    override fun encode(data: ByteArray): ByteArray? {
        return cbwBuilder().encode(data)?.let { payloadBuilder.decode(it) }
    }

    override val isFirst: Boolean
        get() = !isDone
    override val timeout: Int = 0
    override val length: Int = 0
    override val written: Int = 0
    /**
     * CBW transfer length passed to buildCommand: 19 bytes.
     */
    override val commandCode: Int = 0x13
    override fun buildRequest(): ByteArray {
        return cbwBuilder().buildCommand(payloadBuilder.buildRequest(), commandCode)
    }

    override fun next() {
        isDone = true
    }

    override fun reset() {
        isDone = false
    }

    override var isDone = false
        protected set
    /**
     * Falls back to PagedReadCommand.MarkPoints(null) when the payload holds none, so this getter
     * does not return null.
     */
    override val markPoints: MarkPoints.Result
        get() = payloadBuilder.markPoints ?: PagedReadCommand.MarkPoints(null)

    init {
        payloadBuilder = PagedReadCommand()
    }
}
