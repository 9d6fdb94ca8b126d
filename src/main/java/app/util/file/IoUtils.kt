package app.util.file

/**
 * Emptiness checks shared by the setting blocks and the command replies.
 */
object IoUtils {
    fun isEmpty(value: Any?): Boolean = when (value) {
        null -> true
        is ByteArray -> value.isEmpty()
        is Collection<*> -> value.isEmpty()
        is CharSequence -> value.isEmpty()
        else -> false
    }

    fun isNotEmpty(value: Any?): Boolean = !isEmpty(value)

    /** A reply that carries nothing: no bytes, or only the 0xFF of unwritten memory. */
    fun isError(response: ByteArray?): Boolean = response == null || response.all { it == 0xFF.toByte() }
}
