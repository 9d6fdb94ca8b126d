package device.protocol

/**
 * Reads the samples stored from startAddr, pieceLength bytes an exchange, up to the 0xFF fill that
 * follows the last one (a 4-byte 0xFF word on a 4-byte boundary) or the end of the label's memory.
 */
open class BaseAddrCommand(startAddr: Int, private val pieceLength: Int) :
    BaseReadCommand(startAddr, Int.MAX_VALUE, pieceLength) {
    private var done = false

    override val isDone: Boolean
        get() = done

    override fun keep(piece: ByteArray): ByteArray {
        var end = 0
        while (end + 4 <= piece.size && !(piece[end] == FILL && piece[end + 1] == FILL && piece[end + 2] == FILL && piece[end + 3] == FILL)) {
            end += 4
        }
        // A short piece is the end of the label's memory.
        if (end + 4 <= piece.size || piece.size < pieceLength) done = true
        return piece.copyOf(minOf(end, piece.size))
    }

    override fun reset() {
        super.reset()
        done = false
    }

    companion object {
        private const val FILL = 0xFF.toByte()
    }
}
