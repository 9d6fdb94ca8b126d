package app.protocol

interface Codec {
    /**
     * In the commands here, a status of 0 means success.
     */
    fun parseResponse(response: ByteArray): Byte
    fun getRetries(): Int
    fun decode(data: ByteArray): ByteArray?
    fun getTimeout(): Int
    fun getDelay(): Int

    /** The data of a reply, as its receiver keeps it. */
    fun encode(data: ByteArray): ByteArray?
}
