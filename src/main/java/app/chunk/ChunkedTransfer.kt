/*
 * Reads a region from the device with READ(10) requests wrapped in CBWs, tracking the current
 * address and the count of bytes received. next() advances both by currentChunkSize() after a good
 * reply and reset() steps both back, so a failed chunk is requested again. encode trims the last
 * chunk to the declared length.
 */
package app.chunk

import app.protocol.BaseChunked
import app.util.file.ByteCodec
import app.util.file.Logger

open class ChunkedTransfer(startAddr: Int, length: Int, chunkLength: Int) : BaseChunked(chunkLength) {

    protected val baseAddr: Int
    private val totalLength: Int
    private var curAddr: Int = 0
    private var progress = 0

    init {
        totalLength = length
        // Requests start headerSize() past startAddr; startAddress subtracts it again.
        baseAddr = startAddr + headerSize()
        curAddr = baseAddr
    }

    protected open fun setProgress(progress: Int) {
        this.progress = progress
    }

    override val length: Int
        get() = totalLength

    override val timeout: Int = 0

    override val chunkCount: Int = 2
    /**
     * Ceiling division: 1300 bytes in 512-byte chunks gives 3 pages.
     */
    override val pages: Int
        get() = totalLength / chunkSize() + if (totalLength % chunkSize() == 0) 0 else 1

    override fun buildRequest(): ByteArray {
        var cmd = ByteArray(0)
        cmd += 0x28.toByte()
        cmd += 0x00.toByte()
        // The block address is the byte address divided by chunkSize(), e.g. 2048 / 512 = 4.
        cmd += ByteCodec.toHighIntBytes(curAddr / chunkSize())
        Logger.warn(
                "mCurAddr, chunk address= ",
                listOf(
                        ByteCodec.toHighIntBytes(curAddr),
                        ByteCodec.toHighIntBytes(curAddr / chunkSize())
                )
        )
        cmd += 0x00.toByte()
        Logger.info("chunkCount=${chunkCount}")
        // Transfer length in blocks, then three zero bytes, making a 12-byte command.
        cmd += ByteCodec.toHighShortBytes(chunkCount.toShort()) + byteArrayOf(
                0x00,
                0x00,
                0x00
        )
        return cbwBuilder().buildRead10Packet(cmd, chunkCount)
    }

    override fun encode(data: ByteArray): ByteArray {
        // With length 1300 and 1024 written, a 512-byte reply is cut to 276 bytes.
        return if (length - written <= data.size) data.copyOfRange(
                0,
                length - written
        ) else data
    }

    override val isDone: Boolean
        get() = length <= written

    override val isFirst: Boolean
        get() = written == 0

    override val startAddress: Int
        get() = baseAddr - headerSize()

    override fun reset() {
        // At the start there is nothing to step back over.
        if (written == 0) {
            return
        }
        val step = currentChunkSize()
        setProgress(written - step)
        curAddr -= step
    }

    override fun next() {
        val step = currentChunkSize()
        curAddr += step
        setProgress(written + step)
    }

    override val written: Int
        get() = progress

    override fun parseResponse(response: ByteArray): Byte {
        return cbwBuilder().parseResponse(response)
    }
}
