/*
 * A one-step pageable command sends a fixed two-byte request through a FrameCodec and keeps each
 * decoded reply as MarkPoints. The done flag limits it to a single page: isFirst holds until
 * next() sets done, and reset() clears the flag again. parseResponse only checks that the decoded
 * reply is not an error and is at least 2 bytes long. MarkPoints turns a payload into at most ten
 * 0-based positions, and also keeps a framed copy whose first byte is a count.
 */
package app.command

import app.protocol.BaseCommand
import app.protocol.Markable
import app.util.file.IoUtils
import device.protocol.BaseReadCommand

class PagedReadCommand : BaseCommand(), Markable {
    private val codec = FrameCodec(this)
    private var done = false

    override var markPoints: Markable.Marks? = null

    override fun decode(data: ByteArray): ByteArray? {
        val decoded = codec.decode(data)
        // markPoints keeps its previous value when decoding fails.
        if (decoded != null) this.markPoints = MarkPoints(decoded)
        return decoded
    }

    /**
     * The payload bytes are fixed; only the codec framing is added to them.
     */
    override fun buildRequest(): ByteArray = this.codec.encode(byteArrayOf(113, 7))
    override val isDone: Boolean get() = this.done

    override val isFirst: Boolean get() = !this.isDone
    override fun reset() = setDone(false)
    override fun next() = setDone(true)

    override fun parseResponse(response: ByteArray): Byte {
        // Returns -1 when the codec rejects the frame, and FAILED when its decoded payload is an error or
        // shorter than 2 bytes.
        val decoded = codec.decode(response) ?: return -1
        if (IoUtils.isError(decoded) || decoded.size < 2) return BaseReadCommand.FAILED
        return 0
    }

    protected fun setDone(value: Boolean) { this.done = value }

    override fun getRetries() = 0
    override val timeout = 0
    override fun getDelay() = 0

    class MarkPoints(data: ByteArray?, isOneOff: Boolean = true) : Markable.Marks {
        // Framed form: first byte holds the point count, followed by the raw payload.
        private var framed: ByteArray? = null
        /**
         * This must stay below framed, because initializers run in order: framed is set to null
         * first, and the parse helper then fills it in; in the reverse order the null would
         * overwrite it.
         */
        private val pointList: IntArray = if (isOneOff) parseOneOff(data) else parseRaw(data)
        override fun bytes(): ByteArray? = this.framed
        fun points(): IntArray = this.pointList

        /** The number of points the block holds. */
        fun pointCount(): Int = this.pointList.size

        private fun parseRaw(payload: ByteArray?): IntArray {
            // Payloads shorter than 2 bytes give no points and leave framed null.
            if (payload == null || payload.size < 2) return IntArray(0)
            val points = readPoints(payload)
            // The count byte is the number of kept points: the payload 00 01 00 00 yields 0 and
            // -1, so -1 is dropped and the count is 1.
            this.framed = byteArrayOf(points.size.toByte()) + payload
            return points
        }

        // Reads up to 10 big-endian 16-bit values, shifted from 1-based to 0-based.
        private fun readPoints(payload: ByteArray): IntArray {
            // An odd trailing byte is ignored, and bytes beyond the tenth pair are never read.
            val count = minOf(payload.size / 2, 10)
            val points = mutableListOf<Int>()
            for (i in 0 until count) {
                // For the bytes 0x01, 0x00 this gives (1 shl 8) + 0 - 1 = 255; a raw 0 gives -1,
                // which the range check drops.
                val pos = ((payload[i * 2].toInt() and 255) shl 8) + (payload[i * 2 + 1].toInt() and 255) - 1
                if (pos in 0..0xFFFD) points.add(pos)
            }
            return points.toIntArray()
        }

        private fun parseOneOff(data: ByteArray?): IntArray {
            // Null, a single byte, or a first byte of zero or less gives no points and leaves
            // framed null; the first byte is signed, so values of 0x80 and above count as
            // negative.
            if (data == null || data.size <= 1 || data[0] <= 0) return IntArray(0)
            val payload = ByteArray(data.size - 1)
            System.arraycopy(data, 1, payload, 0, data.size - 1)
            // The whole input array, including its leading byte, is kept as the framed form; the
            // number of points read depends on the payload length, not on that byte.
            this.framed = data
            return readPoints(payload)
        }

        companion object
    }

    companion object
}
