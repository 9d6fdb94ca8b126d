package app.protocol

/**
 * A transfer of blocks of chunkLength bytes (a USB READ(10) asks chunkCount of them at a time).
 * decode hands each reply to processData, which by default keeps what encode keeps.
 */
abstract class BaseChunked(private val chunkLength: Int) : BaseCommand(), Transfer {
    abstract val chunkCount: Int
    abstract val pages: Int

    fun chunkSize(): Int = chunkLength

    /** Bytes in front of the label's memory on this channel. */
    open fun headerSize(): Int = 0

    /** Bytes one exchange moves. */
    fun currentChunkSize(): Int = chunkCount * chunkSize()

    fun getPosition(): Int = written

    fun getBlockSize(): Int = chunkSize()

    /** Size of the fill marker that ends the stored data. */
    fun getDelimiterSize(): Int = 4

    open fun processData(data: ByteArray): ByteArray? = encode(data)

    override fun decode(data: ByteArray): ByteArray? = processData(data)

    fun getProtocol() = cbwBuilder()
}
