package app.protocol

import app.chunk.CbwCommandBuilder

/**
 * A stream of USB exchanges: a source answers in data (processData), and is rewound with
 * resetStream. asProtocol gives the same stream as a command the CommandLoop runs.
 */
abstract class BaseChunkSource {
    abstract fun buildRequest(): ByteArray
    abstract fun parseResponse(response: ByteArray): Byte
    abstract fun processData(data: ByteArray): ByteArray?
    abstract fun isDone(): Boolean
    abstract fun isFirst(): Boolean
    abstract fun resetStream()
    abstract fun next()
    abstract fun getTotalLength(): Int
    abstract fun getStepSize(): Int
    abstract fun getDelimiterSize(): Int
    abstract fun getPosition(): Int

    private val protocol: BaseProtocol = object : BaseProtocol() {
        override fun buildRequest(): ByteArray = this@BaseChunkSource.buildRequest()
        override fun parseResponse(response: ByteArray): Byte = this@BaseChunkSource.parseResponse(response)
        override fun encode(data: ByteArray): ByteArray? = processData(data)
        override val isDone: Boolean get() = this@BaseChunkSource.isDone()
        override val isFirst: Boolean get() = this@BaseChunkSource.isFirst()
        override fun reset() = resetStream()
        override fun next() = this@BaseChunkSource.next()
        override val length: Int get() = getTotalLength()
        override val written: Int get() = getPosition()
    }

    private val builder: CbwCommandBuilder by lazy { CbwCommandBuilder(protocol) }

    fun asProtocol(): BaseProtocol = protocol

    fun getProtocol(): CbwCommandBuilder = builder
}

/**
 * A source that writes data into the label in blocks of chunkLength bytes from a base offset.
 */
abstract class BaseChunkWriter(private val chunkLength: Int) : BaseChunkSource() {
    abstract fun getBaseOffset(): Int
    abstract fun getChunkCount(): Int
    abstract fun getTotalChunks(): Int
    abstract fun isReady(): Boolean

    /** Bytes in front of the label's memory on this channel. */
    open fun getRegionOffset(): Int = 0

    fun getBlockSize(): Int = chunkLength

    /** The payload of one exchange: the blocks of one WRITE(10). */
    fun getPacketSize(): Int = getChunkCount() * chunkLength

    override fun getDelimiterSize(): Int = getPacketSize()
}
