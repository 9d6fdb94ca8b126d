package app.protocol

import app.util.file.Logger
import device.protocol.ProtocolSettings

/**
 * Runs a command over a channel, the loop every device shares: buildRequest, send, receive,
 * parseResponse, decode, next, until the command is done. A failed or missing reply resets the
 * command to its current exchange and tries again, up to the command's retries.
 */
object CommandLoop {

    /** A link to a label that carries one request and gives back the reply. */
    interface Channel {
        /** Sends the request and waits up to timeoutMs; null when no reply came. */
        fun exchange(command: BaseProtocol, request: ByteArray, timeoutMs: Long): Reply?
    }

    /** A reply: the bytes whose status parseResponse reads, and the data decode takes. */
    class Reply(val response: ByteArray, val data: ByteArray = response)

    /**
     * True when the command is done; false when an exchange still failed after its retries. Each
     * decoded reply goes to onData, and progress hears the bytes moved so far.
     */
    fun run(
        channel: Channel,
        command: BaseProtocol,
        onData: (ByteArray) -> Unit = {},
        progress: (Int) -> Unit = {}
    ): Boolean {
        var failures = 0
        val timeoutMs = if (command.timeout > 0) command.timeout * 1000L else ProtocolSettings.defaultTimeoutMs
        while (!command.isDone) {
            val reply = channel.exchange(command, command.buildRequest(), timeoutMs)
            val data = if (reply != null && command.parseResponse(reply.response) == OK) command.decode(reply.data) else null
            if (data == null) {
                if (++failures > command.getRetries()) {
                    Logger.warn("${command.javaClass.simpleName} failed after $failures tries")
                    return false
                }
                command.reset()
                continue
            }
            failures = 0
            onData(data)
            command.next()
            progress(command.written)
            if (command.getDelay() > 0) Thread.sleep(command.getDelay().toLong())
        }
        return true
    }

    private const val OK: Byte = 0
}
