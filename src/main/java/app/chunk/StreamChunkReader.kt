/*
 * Writes a byte array to the device in chunks, alternating a header packet with a data packet.
 * buildRequest flips needHeader on each call. The header carries the block index of the current
 * address and the chunk count, and the data call returns the current chunk padded to the packet
 * size. next() moves the address and position on by the chunk just sent and reads ahead the next
 * chunk from an in-memory stream. resetStream() rewinds that stream to the current address so the
 * same chunk can be built again.
 */
package app.chunk

import app.protocol.BaseChunkWriter
import app.util.file.ByteCodec
import app.util.file.Logger
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

class StreamChunkReader(startAddr: Int, private val data: ByteArray, chunkLength: Int) :
    BaseChunkWriter(chunkLength) {

    /**
     * mBaseAddr and mCurAddr include the region offset, while mCurPos is a plain offset into data.
     */
    private val mBaseAddr: Int
    private var mCurAddr: Int
    private var mInputStream: InputStream

    private var mCurPos: Int = 0
    private var needHeader: Boolean
    /**
     * This holds the chunk read ahead for the next data packet, up to getDelimiterSize() bytes
     * long.
     */
    private var mChunk: ByteArray? = null
    private var mReady: Boolean = false
    override fun getTotalLength(): Int {
        return data.size
    }

    /**
     * Removing the region offset gives back the startAddr passed to the constructor.
     */
    override fun getBaseOffset(): Int {
        return mBaseAddr - getRegionOffset()
    }

    override fun parseResponse(response: ByteArray): Byte {
        return getProtocol().parseResponse(response)
    }

    override fun processData(data: ByteArray): ByteArray? {
        return data
    }

    fun setReady(ready: Boolean) {
        mReady = ready
    }

    /**
     * This stays true until next() has consumed a non-empty chunk.
     */
    override fun isFirst(): Boolean {
        return mCurPos == 0
    }

    override fun getStepSize(): Int {
        return 1
    }

    override fun buildRequest(): ByteArray {
        if (needHeader) {
            var packet = ByteArray(0)
            packet += 42.toByte()
            packet += 0x00.toByte()
            // Integer division keeps only the block index. With a block size of 4096 and mCurAddr
            // at 8200, the index is 2.
            val chunkIndex =  mCurAddr / getBlockSize()
            packet += ByteCodec.toHighIntBytes(chunkIndex)
            Logger.logByteList(
                "mCurAddr, chunk address= ",
                listOf(
                    ByteCodec.toHighIntBytes(mCurAddr),
                    ByteCodec.toHighIntBytes(chunkIndex)
                )
            )

            val padding: Byte = 0x00
            packet += padding
            val chunkCount = getChunkCount()
            Logger.debug("chunkCount=$chunkCount")
            packet += ByteCodec.toHighShortBytes(chunkCount.toShort())
            packet += ByteArray(3) { 0 }

            // Clearing the flag here means the next buildRequest() call returns the data chunk
            // instead of another header.
            needHeader = false
            return getProtocol().buildWrite10Packet(packet, chunkCount)
        } else {
            var payload = mChunk!!
            // A short final chunk is filled out with 0xFF. A 100-byte chunk with a packet size of
            // 256 gets 156 fill bytes, and longer chunks are left unpadded.
            if (payload.size < getPacketSize()) {
                payload = payload.padTo(getPacketSize())
            }
            Logger.logBytes("raw payload length= " + payload.size + ",raw payload= ", payload)
            mReady = true
            needHeader = true
            return payload
        }
    }

    /**
     * The write is done once the position reaches data.size. next() adds the real chunk length, so
     * a short last chunk lands exactly on it.
     */
    override fun isDone(): Boolean = getPosition() >= getTotalLength()

    override fun resetStream() {
        this.mReady = false
        // The position is rebuilt from the address. ByteArrayInputStream.reset() returns to its
        // mark, which is offset 0 unless mark() was called, and skip then seeks back to that
        // position.
        val curPos = mCurAddr - mBaseAddr
        setPosition(curPos)
        try {
            mInputStream.reset()
            mInputStream.skip(getPosition().toLong())
            mChunk = readBytes(getDelimiterSize())
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun getPosition(): Int {
        return mCurPos
    }

    override fun next() {
        mCurAddr += mChunk?.size ?: 0

        setPosition(getPosition() + (mChunk?.size ?: 0))
        mChunk = readBytes(getDelimiterSize())
        mReady = false
    }

    override fun getChunkCount(): Int {
        // This gives 1 when the data fits in a single block and 2 otherwise, whatever the real
        // block count is.
        val chunkCount = if (getTotalChunks() < 2) 1 else 2
        return chunkCount
    }

    override fun getTotalChunks(): Int {
        // This is ceiling division: 5000 bytes with a block size of 4096 gives 1 + 1 = 2 blocks.
        return data.size / getBlockSize() + (if (data.size % getBlockSize() == 0) 0 else 1)
    }

    override fun isReady(): Boolean {
        return mReady
    }

    companion object {
        // Fills the missing tail with 0xFF bytes
        private fun ByteArray.padTo(targetSize: Int): ByteArray {
            val paddingSize = targetSize - this.size
            if (paddingSize == 0) return this
            val padding = ByteArray(paddingSize) { 0xFF.toByte() }
            return this + padding
        }
    }

    init {
        // The stream and base address must be set before reset(), which uses both to read the
        // first chunk. mCurPos keeps its initial 0.
        mBaseAddr = startAddr + getRegionOffset()
        if ( startAddr < 0) {
            Logger.error("Write address error,start address overflow")
        }
        mCurAddr = mBaseAddr
        mInputStream = ByteArrayInputStream(data)
        reset()
        needHeader = true
    }

    fun reset() {
        try {
            mInputStream.reset()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        mCurAddr = mBaseAddr
        mChunk = readBytes(getDelimiterSize())
    }

    /**
     * read() may return fewer bytes than asked for, so this loops. At end of stream it returns
     * only the bytes read, which is an empty array once data is used up.
     */
    private fun readBytes(chunkSize: Int): ByteArray {
        val chunk = ByteArray(chunkSize)
        var bytes = 0
        try {
            while (bytes < chunk.size) {
                val len: Int = mInputStream.read(chunk, bytes, chunk.size - bytes)
                if (len == -1) {
                    val result = ByteArray(bytes)
                    System.arraycopy(chunk, 0, result, 0, bytes)
                    return result
                }
                bytes += len
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return chunk
    }

    fun setPosition(pos: Int) {
        mCurPos = pos
    }
}
