package app.protocol

/**
 * A command a device runs with a label, one exchange after another (see CommandLoop): buildRequest
 * gives the bytes to send, parseResponse the status of what came back (0 success), decode the data
 * it carries; next moves on to the next exchange until isDone, reset goes back to retry the current one.
 */
abstract class BaseProtocol : Pageable {
    abstract fun parseResponse(response: ByteArray): Byte

    /** The data of a reply as the command keeps it; null when the reply carries none it can use. */
    open fun encode(data: ByteArray): ByteArray? = data

    open fun decode(data: ByteArray): ByteArray? = encode(data)

    /** Bytes this command moves in all, and those moved so far. */
    open val length: Int
        get() = 0
    open val written: Int
        get() = 0

    /** Seconds to wait for a reply; 0 takes the loop's default. */
    open val timeout: Int
        get() = 0

    /** Times an exchange is tried again after a failed or missing reply, and ms between exchanges. */
    open fun getRetries(): Int = 2

    open fun getDelay(): Int = 0
}
