// Part of the stand-ins: runs the app's main thread under Robolectric (its looper and clock) while the
// driver's worker threads talk to the simulated labels.
package labelsim

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object MainThread {
    /**
     * Runs the main looper for at least rounds of 50 ms of its clock, and on while a driver worker
     * (a thread named "<channel>-label") is busy, until all is quiet (30 s at the most).
     */
    fun run(rounds: Int = 40) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 30_000
        var round = 0
        var quiet = 0
        while (round < rounds || quiet < QUIET_ROUNDS) {
            looper.idleFor(Duration.ofMillis(50))
            round++
            // A worker handed a task may not have woken yet: quiet counts only after some real time.
            Thread.sleep(2)
            quiet = if (workerBusy() && System.currentTimeMillis() < deadline) 0 else quiet + 1
        }
    }

    private const val QUIET_ROUNDS = 10

    /** A worker that is not parked waiting for its next task. */
    private fun workerBusy(): Boolean =
        Thread.getAllStackTraces().keys.any { it.name.endsWith("-label") && it.state != Thread.State.WAITING }
}
