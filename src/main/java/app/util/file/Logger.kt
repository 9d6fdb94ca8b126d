/*
 * Gives the driver one log under a fixed tag, at info, debug, warn and error levels through
 * android.util.Log. The plain forms take only a message. The forms that take bytes append them as
 * uppercase hex after the message, with no separator between the two. log and info write at the
 * same level, and so do the debug, dump and logBytes forms that take bytes.
 */
package app.util.file

import android.util.Log

/**
 * The driver's log, written through android.util.Log under one tag.
 */
object Logger {
    private const val TAG = "LabelDriver"

    @JvmStatic
    fun log(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun info(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun debug(message: String) {
        Log.d(TAG, message)
    }

    /** Logs the message followed by the bytes (one array, or a list of arrays) in hex. */
    @JvmStatic
    fun debug(message: String, bytes: Any?) {
        Log.d(TAG, message + describe(bytes))
    }

    @JvmStatic
    fun warn(message: String) {
        Log.w(TAG, message)
    }

    @JvmStatic
    fun warn(message: String, bytes: Any?) {
        Log.w(TAG, message + describe(bytes))
    }

    @JvmStatic
    fun error(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun dump(message: String, bytes: ByteArray?) {
        Log.d(TAG, message + describe(bytes))
    }

    @JvmStatic
    fun logBytes(message: String, bytes: ByteArray?) {
        Log.d(TAG, message + describe(bytes))
    }

    @JvmStatic
    fun logByteList(message: String, list: List<ByteArray>) {
        Log.d(TAG, message + describe(list))
    }

    /**
     * A ByteArray becomes hex and a List is described item by item, so [[0x01],[0xAB]] gives "[01,
     * AB]". Anything else, null included, goes through toString, so null appends "null".
     */
    private fun describe(bytes: Any?): String = when (bytes) {
        is ByteArray -> ByteCodec.bytesToHex(bytes)
        is List<*> -> bytes.joinToString(", ", "[", "]") { describe(it) }
        else -> bytes.toString()
    }
}
