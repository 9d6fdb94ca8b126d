package device.protocol

import app.protocol.BaseProtocol
import app.protocol.Transfer

/**
 * Reads the samples stored from startAddr, pieceLength bytes an exchange, up to the 0xFF fill that
 * follows the last one (a 4-byte 0xFF word on a 4-byte boundary) or the end of the label's memory.
 */
open class BaseAddrCommand(startAddr: Int, private val pieceLength: Int) : BaseProtocol(), Transfer {
    private val start = startAddr
    private var progress = 0
    private var lastPiece = 0
    private var done = false

    override val startAddress: Int
        get() = start

    override val written: Int
        get() = progress

    override val isDone: Boolean
        get() = done

    override val isFirst: Boolean
        get() = progress == 0

    open fun buildRead(addr: Int, targetLength: Int): ByteArray = byteArrayOf(
        BaseReadCommand.READ, (addr shr 24).toByte(), (addr shr 16).toByte(), (addr shr 8).toByte(), addr.toByte(),
        (targetLength shr 8).toByte(), targetLength.toByte()
    )

    override fun buildRequest(): ByteArray = buildRead(start + progress, pieceLength)

    override fun parseResponse(response: ByteArray): Byte = if (response.isEmpty()) BaseReadCommand.FAILED else response[0]

    override fun decode(data: ByteArray): ByteArray? {
        if (data.isEmpty()) return null
        val piece = data.copyOfRange(1, data.size)
        var end = 0
        while (end + 4 <= piece.size && !(piece[end] == FILL && piece[end + 1] == FILL && piece[end + 2] == FILL && piece[end + 3] == FILL)) {
            end += 4
        }
        // A short piece is the end of the label's memory.
        if (end + 4 <= piece.size || piece.size < pieceLength) done = true
        val kept = piece.copyOf(minOf(end, piece.size))
        lastPiece = kept.size
        return kept
    }

    override fun next() {
        progress += lastPiece
        lastPiece = 0
    }

    override fun reset() {
        lastPiece = 0
        done = false
    }

    companion object {
        private const val FILL = 0xFF.toByte()
    }
}
