package app.command

import app.protocol.BaseProtocol

/**
 * The frame every BLE command travels in: CHECK_FLAG, the length of the payload, the payload, and
 * the low byte of the sum of all the bytes before it. A reply's payload starts with its status byte
 * (0 success).
 */
class ThSettingInterface(private val command: BaseProtocol) {

    fun encode(payload: ByteArray): ByteArray {
        val frame = ByteArray(payload.size + 3)
        frame[0] = CHECK_FLAG
        frame[1] = payload.size.toByte()
        System.arraycopy(payload, 0, frame, 2, payload.size)
        frame[frame.size - 1] = checksum(frame, frame.size - 1)
        return frame
    }

    /** The payload of a frame; null when it is no whole frame or its checksum fails. */
    fun decode(frame: ByteArray): ByteArray? {
        if (frame.size < 3 || frame[0] != CHECK_FLAG) return null
        val length = frame[1].toInt() and 0xFF
        if (frame.size < length + 3 || frame[length + 2] != checksum(frame, length + 2)) return null
        return frame.copyOfRange(2, 2 + length)
    }

    /** The reply's status byte, or -1 when it is no frame. */
    fun parseResponse(frame: ByteArray): Byte {
        val payload = decode(frame) ?: return -1
        return if (payload.isEmpty()) -1 else payload[0]
    }

    override fun toString(): String = "frame codec of ${command.javaClass.simpleName}"

    companion object {
        const val CHECK_FLAG: Byte = 0xF2.toByte()

        private fun checksum(bytes: ByteArray, count: Int): Byte {
            var sum = 0
            for (i in 0 until count) sum += bytes[i].toInt() and 0xFF
            return sum.toByte()
        }
    }
}
