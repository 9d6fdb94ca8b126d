package label

import android.os.Handler
import android.os.Looper
import com.quadaria.label.driver.label.Device
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelListener
import com.quadaria.label.driver.label.LockException
import com.quadaria.label.driver.label.ModeException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * What every device shares: its mode, the label it is locked to, its listener, a worker thread that
 * runs the command loops, and the main thread its listeners hear from.
 */
abstract class BaseDevice(final override val channelType: String) : Device {
    @Volatile
    override var mode: Int = Device.MODE_IDLE

    @Volatile
    override var locked: Label? = null

    override var timeout: Long = 0

    @Volatile
    override var labelListener: LabelListener? = null

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    protected val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "$channelType-label").apply { isDaemon = true }
    }

    @Throws(LockException::class)
    override fun lock(label: Label, timeout: Long) {
        val current = locked
        if (current != null && current.getId() != label.getId()) {
            throw LockException("$channelType is locked to label ${current.getId()}")
        }
        locked = label
        this.timeout = timeout
    }

    override fun unlock() {
        locked = null
    }

    /** Throws LockException unless the device is locked to this label. */
    @Throws(LockException::class)
    protected fun requireLocked(label: Label) {
        if (locked !== label) throw LockException("$channelType is not locked to label ${label.getId()}")
    }

    /** Throws ModeException unless the device's mode is the one given. */
    @Throws(ModeException::class)
    protected fun requireMode(expected: Int) {
        if (mode != expected) throw ModeException("$channelType is in mode $mode, not $expected")
    }

    /** Throws ModeException unless the device's mode is a status mode. */
    @Throws(ModeException::class)
    protected fun requireStatusMode() {
        if (mode and Device.MODE_STATUS_MANAGE == 0) throw ModeException("$channelType is in mode $mode, not a status mode")
    }

    /** Runs the block on the main thread, where listeners are called. */
    protected fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    protected fun postDelayed(delayMillis: Long, block: () -> Unit) {
        mainHandler.postDelayed(block, delayMillis)
    }
}
