/*
 * Writes a byte array to device memory in frames made of a command byte, a 4-byte big-endian
 * address and up to pieceLength data bytes, padded with 0xFF to a multiple of 4. The next chunk is
 * read ahead from an in-memory stream. next() advances the address and progress by the bytes just
 * sent, and reset() rolls both back to a 1024-byte boundary and rereads from there. In quick mode
 * a final 0x7E frame follows the data, and isDone waits for it.
 */
package device.protocol

import app.protocol.BaseProtocol
import app.protocol.Transfer
import app.util.file.Logger
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

open class ChunkedWriter(startAddr: Int, data: ByteArray, pieceLength: Int, mode: WriteMode) : BaseProtocol(), Transfer {

    private lateinit var mInput: InputStream
    private lateinit var mPayload: ByteArray
    private val mStartAddr: Int
    private var mProg: Int = 0
    private var mCurAddr: Int = 0
    private var mTotal: Int = 0//有效数量
    private val mChunkSize: Int
    private var mQuickDone: Boolean = false
    private val mMode: WriteMode

    enum class WriteMode(private val mCode: Int) {
        MODE_NORMAL(0x0),
        MODE_QUICK(0x1)
    }

    init {
        // An out-of-range address is only logged; construction continues.
        validateAddress(startAddr)
        mStartAddr = startAddr
        mCurAddr = startAddr
        mInput = ByteArrayInputStream(data)
        mTotal = data.size
        mChunkSize = pieceLength
        mMode = mode
        rewind()
    }

    private fun validateAddress(startAddress: Int) {
        // The upper limit is 997 * 1024 * 2 = 2041856.
        if (startAddress < 0 || startAddress > 997 * 1024 * 2) {
            Logger.warn("Write address error,start address overflow")
        }
    }

    final override val length: Int
        get() = mTotal

    override fun buildRequest(): ByteArray {
        // Only a short final chunk is padded, and next() later counts the padded size, e.g. 10
        // bytes with 16-byte chunks sends 12 and counts 12 as written.
        if (mPayload.size < mChunkSize) {
            mPayload = padPayload(mPayload)
        }
        Logger.debug("writeAddress= $mCurAddr, Progress= $written, Target= $mTotal, raw payload length= ${mPayload.size},raw payload= ", mPayload)
        return buildFrame(mCurAddr, mPayload)
    }

    override val isDone: Boolean
        get() = if (mMode == WriteMode.MODE_NORMAL) {
            written >= mTotal
        } else {
            (written >= mTotal) && mQuickDone
        }

    override val isFirst: Boolean
        get() = written == 0

    override fun reset() {
        //修正当前请求地址
        val curChunk = if (mMode == WriteMode.MODE_NORMAL) mCurAddr / 1024 else (mCurAddr - mChunkSize) / 1024
        mCurAddr = curChunk * 1024
        //进度修正
        progress = (mCurAddr - mStartAddr)
        try {
            mInput.reset()
            mInput.skip(written.toLong())
            mPayload = readChunk(mChunkSize)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Clearing this lets quick mode send its 0x7E end frame again.
        mQuickDone = false
    }

    protected open var progress: Int
        get() = mProg
        set(progress) {
            mProg = progress
        }

    /**
     * 回到数据开头并读取第一块
     */
    open fun rewind() {
        try {
            mInput.reset()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        mPayload = readChunk(mChunkSize)
    }

    override fun next() {
        // Uses the size actually held, which buildRequest may have padded.
        mCurAddr += mPayload.size
        progress = written + mPayload.size
        mPayload = readChunk(mChunkSize)
    }

    /**
     * 只接受已知的状态码，其余按 0 处理
     */
    override fun parseResponse(response: ByteArray): Byte {
        var status: Byte = 0
        // The first byte is kept only if it is one of these seven codes; an empty response throws.
        if (response[0] == 0x0.toByte() || response[0] == 0x30.toByte() || response[0] == 0x4.toByte()
            || response[0] == 0x34.toByte() || response[0] == 0x0C.toByte() || response[0] == 0x0F.toByte()
            || response[0] == 0x33.toByte()
        ) {
            status = response[0]
        }
        return status
    }


    override val timeout: Int
        get() = 1

    override val written: Int
        get() = progress

    fun readChunk(len: Int): ByteArray {
        val data = ByteArray(len)
        var offset = 0
        // Loops because read may return fewer bytes than asked. At end of stream it returns the
        // bytes read so far, possibly none; an IOException returns the full array, zero past what
        // was read.
        while (offset < len) {
            try {
                val n = mInput.read(data, offset, len - offset)
                if (n == -1) {
                    val chunk = ByteArray(offset)
                    System.arraycopy(data, 0, chunk, 0, offset)
                    return chunk
                }
                offset += n
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }
        return data
    }

    /**
     * 构造写入帧：命令码 + 4字节地址 + 数据；快速模式写完后发送结束帧 0x7E
     */
    protected open fun buildFrame(addr: Int, data: ByteArray): ByteArray {
        // Checked before building, so the end frame replaces a data frame once all data counts as
        // written.
        if (written >= mTotal && mMode === WriteMode.MODE_QUICK) {
            mQuickDone = true
            return byteArrayOf(0x7E.toByte())
        } else {
            val command = if (mMode === WriteMode.MODE_NORMAL) 0x7A else 0x79
            // Address 0x00012345 is sent as 00 01 23 45, high byte first.
            val header = byteArrayOf(
                command.toByte(),
                (addr shr 24).toByte(),
                (addr shr 16).toByte(),
                (addr shr 8).toByte(),
                addr.toByte()
            )
            val payload = ByteArray(5 + data.size)
            System.arraycopy(header, 0, payload, 0, 5)
            System.arraycopy(data, 0, payload, 5, data.size)
            return payload
        }
    }

    override val startAddress: Int
        get() = mStartAddr

    override fun encode(data: ByteArray): ByteArray = data

    companion object {
        /**
         * 长度不是4的倍数时用 0xFF 补齐
         */
        fun padPayload(content: ByteArray): ByteArray {
            if (content.size % 4 == 0) return content
            // Rounds up to the next multiple of 4, e.g. 10 becomes 12.
            val paddedSize = content.size - content.size % 4 + 4
            val padded = ByteArray(paddedSize)
            System.arraycopy(content, 0, padded, 0, content.size)
            for (i in content.size until paddedSize) {
                padded[i] = 0xFF.toByte()
            }
            return padded
        }
    }
}
