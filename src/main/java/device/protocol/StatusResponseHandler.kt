/*
 * Sends header 71 03 followed by seven bytes of the BCD-coded current time, and reads the first
 * byte of the reply as an availability status. isConnected is true only when that byte equals the
 * expected code, which the code leaves at 0. next() sets done, and reset() clears it through the
 * overridable resetDone().
 */
package device.protocol

import app.protocol.BaseProtocol
import app.protocol.Connectable
import app.util.file.BcdCodec

open class StatusResponseHandler : BaseProtocol(), Connectable {
    //期望接收码
    private var mExpectedCode: Byte = 0
    private val mHeader = byteArrayOf(0x71.toByte(), 0x3)
    private val mAvailable: Byte = 1
    private val mAvailableAsWell: Byte = 12
    private var mIsDone = false
    private var mReqData: ByteArray? = null
    private var mIsAvailable = false

    override fun parseResponse(response: ByteArray): Byte {
        //第一个字节和mExpectedCode不相等就认为是无效包
        val matches = response[0] == mExpectedCode
        mIsAvailable = matches
        // Returns the first byte when it is 0, 1 or 12 and 0 otherwise; e.g. 5 gives 0, and 1 is
        // returned but leaves isConnected false.
        return if (matches || response[0] == mAvailable || response[0] == mAvailableAsWell) response[0] else mExpectedCode
    }

    override fun next() {
        isDone = true
    }

    override var isDone: Boolean
        get() = mIsDone
        set(done) {
            mIsDone = done
        }

    override fun reset() = resetDone()

    open fun resetDone() {
        isDone = false
    }

    override fun encode(data: ByteArray): ByteArray = data.also {
        mReqData = it
    }

    /**
     * 命令头后接当前时间戳（去掉最高字节），共9字节
     */
    override fun buildRequest(): ByteArray {
        val bytes = ByteArray(mHeader.size + 7)
        System.arraycopy(mHeader, 0, bytes, 0, mHeader.size)
        val time = System.currentTimeMillis()
        val timeBytes = BcdCodec.toBcd(time)
        // Skips the first BCD byte; the 9-byte buffer holds the copy only if toBcd returns at most
        // 8 bytes.
        System.arraycopy(timeBytes, 1, bytes, mHeader.size, timeBytes.size - 1)
        return bytes
    }

    override val isConnected: Boolean
        get() = mIsAvailable

    override val isFirst: Boolean
        get() = !isDone

    override val length: Int
        get() = 0
    override val timeout: Int
        get() = 0
    override val written: Int
        get() = 0
}
