/*
 * Steps through a paged request sequence: build a request, advance with next(), and restart with
 * reset().
 */
package app.protocol

interface Pageable {
    @Throws(CloneNotSupportedException::class)
    fun buildRequest(): ByteArray
    val isDone: Boolean
    val isFirst: Boolean
    fun reset()
    fun next()
}
