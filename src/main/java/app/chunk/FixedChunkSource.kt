/*
 * Runs a one-shot exchange. EncodedFrameCommand builds the request body, the protocol wraps it
 * with a fixed delimiter size of 3, and each response is run through protocol encode and then
 * chunker decode. The source starts done, resetStream arms it for one request, and next() ends it
 * again. Connection state comes from the chunker.
 */
package app.chunk

import app.command.EncodedFrameCommand
import app.protocol.BaseChunkSource
import app.protocol.Connectable

class FixedChunkSource : BaseChunkSource(), Connectable {

    private val chunker = EncodedFrameCommand()
    private var isFirst = true

    /**
     * Starting as true means no request is issued until resetStream() has cleared it.
     */
    private var isDone = true

    override fun parseResponse(response: ByteArray): Byte {
        return getProtocol().parseResponse(response)
    }

    /**
     * A null from the protocol's encode is passed through as null without calling decode.
     */
    override fun processData(data: ByteArray): ByteArray? {
        val rawPayload = getProtocol().encode(data)
        val decodedPayload = rawPayload?.let { chunker.decode(it) }
        return decodedPayload
    }

    fun setFirst(first: Boolean) {
        isFirst = first
    }

    override fun buildRequest(): ByteArray {
        val rawPayload = chunker.buildRequest()
        return getProtocol().buildCommand(rawPayload, getDelimiterSize());
    }

    override val isConnected: Boolean get() = chunker.isConnected

    override fun isDone(): Boolean = isDone

    override fun isFirst(): Boolean {
        return isFirst
    }

    override fun resetStream() {
        isFirst = true
        isDone = false
    }

    /**
     * Position, step and length are always zero. Only the fixed delimiter size of 3 is passed on
     * to buildCommand().
     */
    override fun getTotalLength(): Int {
        return 0
    }

    override fun getStepSize(): Int {
        return 0
    }

    override fun getDelimiterSize(): Int = 3
    override fun getPosition(): Int = 0

    /**
     * One call finishes the stream, so each resetStream() allows exactly one request and response.
     */
    override fun next() {
        isDone = true
    }

    fun setDone(done: Boolean) {
        isDone = done
    }
}
