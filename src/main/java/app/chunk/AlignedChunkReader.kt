/*
 * Reads a stored payload chunk by chunk and stops at the first 4-byte all-0xFF word, which marks
 * the end of the data. processData scans each received block, cuts it at that word, sets the done
 * flag and moves progress forward. The first block is also trimmed so the output starts at the
 * start address, not at the block boundary below it. Once done is set, next() no longer advances
 * and length no longer adds a delimiter.
 */
package app.chunk

import app.util.file.Logger

class AlignedChunkReader(startAddr: Int, chunkLength: Int)
    : ChunkedTransfer(startAddr, 1024 * 1024 * 2, chunkLength) {

    private var done = false

    override fun parseResponse(response: ByteArray): Byte {
        return getProtocol().parseResponse(response)
    }

    /**
     * While not done, the length is the position plus one delimiter size, so one more chunk is
     * still expected. Once done, it is the position alone.
     */
    override val length: Int get() {
        return if (isDone) {
            getPosition()
        } else {
            getPosition() + getDelimiterSize()
        }
    }

    override val isDone: Boolean get() {
        return done
    }

    /**
     * Guarding super.next() keeps the position fixed after the end marker has been seen.
     */
    override fun next() {
        if (!isDone) {
            super.next()
        }
    }

    /**
     * Only whole 4-byte words at offsets 0, 4, 8 and so on are checked. For a 10-byte block, words
     * at 0 and 4 are tested and bytes 8 to 9 never are. A marker that straddles a word boundary is
     * not found.
     */
    override fun processData(data: ByteArray): ByteArray {
        val floor = data.size / 4
        var index = 0
        for (i in 0 until floor) {
            // A 4-byte 0xFF marker ends the stored payload
            if (data[index] == FILL_MARKER[0] &&
                data[index + 1] == FILL_MARKER[1] &&
                data[index + 2] == FILL_MARKER[2] &&
                data[index + 3] == FILL_MARKER[3]
            ) {
                val buffer = ByteArray(index)
                System.arraycopy(data, 0, buffer, 0, index)
                val aligned = alignPayload(buffer)
                setDone(true)

                // Progress counts the bytes before the marker as received, before any
                // start-address trimming.
                setProgress(getPosition() + index)
                Logger.logBytes("stream payload= ", aligned)
                return aligned
            }
            index += 4
        }
        val aligned = alignPayload(data)
        return aligned
    }

    // Drops the bytes that precede the start address within the first block
    private fun alignPayload(payload: ByteArray): ByteArray {
        Logger.debug("isFirst=" + isFirst)
        if (isFirst) {
            // This rounds the start address down to its block. With a block size of 256 and a
            // start of 300, chunkStartAddr is 256 and the first 44 bytes are dropped. A start of
            // 512 leaves the payload unchanged.
            val chunkStartAddr = (baseAddr / getBlockSize()) * getBlockSize()
            return if (baseAddr > chunkStartAddr) {
                val pad = baseAddr - chunkStartAddr
                Logger.debug("startAddr=" + baseAddr + ", chunkStartAddr=" + chunkStartAddr)
                payload.copyOfRange(pad, payload.size)
            } else {
                payload
            }
        }
        return payload
    }

    /**
     * This is public, so a caller can also clear the flag and let next() advance again.
     */
    fun setDone(done: Boolean) {
        this.done = done
    }

    companion object {
        private val FILL_MARKER = byteArrayOf(
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte()
        )
    }
}
