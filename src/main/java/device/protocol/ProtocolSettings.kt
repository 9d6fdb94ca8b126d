package device.protocol

/**
 * The settings the command loop runs with, and the label's own data a data command reads.
 */
object ProtocolSettings {
    /** ms to wait for a reply when a command names no timeout of its own. */
    const val defaultTimeoutMs: Long = 3000

    /** A label's data as its data command replies: label id (8 bytes text), sensor type, firmware version. */
    class Settings(reply: ByteArray) {
        val labelId: String = String(reply.copyOfRange(0, minOf(8, reply.size)), Charsets.US_ASCII).trimEnd('\u0000')
    }
}
