package app.command

import app.protocol.BaseProtocol

/**
 * The frame every framed command travels in: the payload, then a check byte, the low byte of
 * CHECK_FLAG plus the sum of the payload's bytes. A reply's payload starts with its status byte
 * (0 success). Frames carry no length: a BLE notification, or the reply length a USB command asks
 * for, bounds them.
 */
class FrameCodec(command: BaseProtocol) {

    fun encode(payload: ByteArray): ByteArray = payload + check(payload, payload.size)

    /** The payload of a frame; null when the frame is too short or its check byte fails. */
    fun decode(frame: ByteArray): ByteArray? {
        if (frame.size < 2 || frame[frame.size - 1] != check(frame, frame.size - 1)) return null
        return frame.copyOf(frame.size - 1)
    }

    /** The reply's status byte, or -1 when it is no frame. */
    fun parseResponse(frame: ByteArray): Byte = decode(frame)?.get(0) ?: -1

    companion object {
        const val CHECK_FLAG = 0xF2

        private fun check(bytes: ByteArray, count: Int): Byte {
            var sum = CHECK_FLAG
            for (i in 0 until count) sum += bytes[i].toInt() and 0xFF
            return sum.toByte()
        }
    }
}
