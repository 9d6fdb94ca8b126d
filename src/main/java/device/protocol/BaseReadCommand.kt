package device.protocol

import app.protocol.BaseProtocol
import app.protocol.Transfer

/**
 * Reads length bytes of the label's memory from startAddr, pieceLength bytes an exchange. A request
 * is READ, the address and the piece's length (big-endian); a reply is a status byte, then the bytes,
 * which decode hands on.
 */
open class BaseReadCommand(startAddr: Int, private val total: Int, private val pieceLength: Int) :
    BaseProtocol(), Transfer {

    private val start = startAddr
    private var progress = 0

    override val startAddress: Int
        get() = start

    override val length: Int
        get() = total

    override val written: Int
        get() = progress

    override val isDone: Boolean
        get() = progress >= total

    override val isFirst: Boolean
        get() = progress == 0

    open fun buildRead(addr: Int, length: Int): ByteArray = byteArrayOf(
        READ, (addr shr 24).toByte(), (addr shr 16).toByte(), (addr shr 8).toByte(), addr.toByte(),
        (length shr 8).toByte(), length.toByte()
    )

    /** Bytes the next exchange asks for. */
    private fun pieceSize(): Int = minOf(pieceLength, total - progress)

    override fun buildRequest(): ByteArray = buildRead(start + progress, pieceSize())

    /** The status byte of a decoded reply; an empty reply is a failure. */
    override fun parseResponse(response: ByteArray): Byte = if (response.isEmpty()) FAILED else response[0]

    /** Keeps the bytes after the status byte, up to the piece asked for; a reply without any fails. */
    override fun decode(data: ByteArray): ByteArray? {
        if (data.size < 2) return null
        val piece = keep(data.copyOfRange(1, minOf(data.size, 1 + pieceSize())))
        lastPiece = piece.size
        return piece
    }

    /** What of a piece read the command keeps. */
    protected open fun keep(piece: ByteArray): ByteArray = piece

    private var lastPiece = 0

    override fun next() {
        progress += lastPiece
        lastPiece = 0
    }

    override fun reset() {
        lastPiece = 0
    }

    companion object {
        const val READ: Byte = 0x78
        const val FAILED: Byte = 12
    }
}
