// Part of the stand-ins: runs the app's main thread under Robolectric (its looper and clock) while the
// driver's worker thread talks to the simulated labels.
package labelsim

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object MainThread {
    /** Runs the main looper for rounds of 50 ms of its clock, giving the worker time between them. */
    fun run(rounds: Int = 40) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(2)
    }
}
