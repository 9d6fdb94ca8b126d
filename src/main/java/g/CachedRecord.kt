package g

/**
 * A record of a recyclable label as it was cached when the label was last read: where its data
 * started in the label's memory.
 */
class CachedRecord(private val startAddr: Int) {
    fun startAddr(): Int = startAddr
}
