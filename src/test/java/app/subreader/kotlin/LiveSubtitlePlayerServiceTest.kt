/*
 * Drives LiveSubtitlePlayerService's clock by hand. The test object serves as both delegates, so
 * every speak, prepareSpeech and onTime call the service makes lands as one line in said. tickAt
 * sets the time and then runs the private tick reflectively, so no timer is involved. speak stores
 * its onDone in finish, so a cue stays in progress until the test calls finish(). whileSpeaking
 * lets a test act from inside speak.
 */
package app.subreader.kotlin

import app.subreader.kotlin.LiveTrackPlayers.LiveSubtitlePlayerService
import app.subreader.kotlin.LiveTrackPlayers.LiveSubtitlePlayerServiceDelegate
import app.subreader.kotlin.LiveTrackPlayers.LiveTrackPlayerDelegate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.lang.ref.WeakReference

/** The rules of LiveSubtitlePlayerService's clock: which cue is spoken, prepared and when time is reported. */
@RunWith(RobolectricTestRunner::class)
class LiveSubtitlePlayerServiceTest : LiveSubtitlePlayerServiceDelegate, LiveTrackPlayerDelegate {
    private val said = mutableListOf<String>()
    /**
     * Holds the onDone of the latest speak. Calling it is the only way a test ends speech; until
     * then the service will not start another cue.
     */
    private var finish: () -> Unit = {}
    /**
     * The service keeps only weak references to the test instance, which stays reachable while its
     * test runs.
     */
    private val service = LiveSubtitlePlayerService().also {
        it.delegate = WeakReference(this)
        it.trackDelegate = WeakReference(this)
    }

    /**
     * Runs inside speak, after the call is recorded, so a test can change the cues while the
     * service is still inside tick.
     */
    private var whileSpeaking: () -> Unit = {}

    override fun speak(cue: Cue, index: Int, onDone: () -> Unit, onError: () -> Unit) {
        said.add("speak ${cue.text}")
        finish = onDone
        whileSpeaking()
    }

    override fun prepareSpeech(cue: Cue) {
        said.add("prepare ${cue.text}")
    }

    override fun onTime(time: Double) {
        // Time arrives in milliseconds and is logged as whole seconds: 1200.0 becomes "time 1" and
        // 9000.0 becomes "time 9".
        said.add("time ${(time / 1000).toInt()}")
    }

    private fun cue(text: String, timeIn: Double, timeOut: Double?) = Cue(text, text, timeIn, timeOut)

    private fun tickAt(time: Double) {
        service.setTime(time)
        // tick is private, so it is called reflectively; setting the time first makes the tick see
        // exactly this time.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "tick")
    }

    @Test
    fun speaksTheDueCueOnceAndPreparesTheNextOnes() {
        service.setCues(arrayOf(cue("a", 0.0, 500.0), cue("b", 1000.0, 2000.0), cue("c", 3000.0, null), cue("d", 4000.0, 5000.0)))
        // At 1200, a has already ended at 500 and b's window of 1000..2000 holds, so b is spoken.
        // The later cues c and d are prepared, then the time is reported.
        tickAt(1200.0)
        assertEquals(listOf("speak b", "prepare c", "prepare d", "time 1"), said)
        said.clear()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "tick")
        assertEquals("a cue being spoken is not spoken again, nor a second one started", listOf<String>(), said)
        finish()
        // sync moves the clock without emitting anything; the tick that follows does the speaking
        // and reporting.
        service.sync(9000.0)
        ReflectionHelpers.callInstanceMethod<Unit>(service, "tick")
        assertEquals("a cue without timeOut never expires; d's window has passed", listOf("speak c", "time 9"), said)
    }

    @Test
    fun cuesReplacedDuringATickOrASpokenCueKeepTheirOwnProgress() {
        service.setCues(arrayOf(cue("a", 0.0, 100.0), cue("b", 200.0, 1000.0), cue("c", 300.0, 1000.0)))
        val replacer = Thread { service.setCues(arrayOf(cue("d", 5000.0, 6000.0))) }
        // Clears itself first, so only the first speak starts the thread. join(300) caps how long
        // speak waits for the replacement.
        whileSpeaking = { whileSpeaking = {}; replacer.start(); replacer.join(300) }
        // At 500, a has ended at 100, b (200..1000) is spoken and c (300..1000) is only prepared,
        // since one cue is spoken at a time.
        tickAt(500.0)
        replacer.join()
        finish()
        service.sync(0.0)
        // Nothing from the replacement list shows up, and b and c from the first list are each
        // recorded once.
        assertEquals(listOf("speak b", "prepare c"), said)
    }

    @Test
    fun syncBeforeTheLastSpokenCueSpeaksItAgain() {
        service.setCues(arrayOf(cue("a", 1000.0, 2000.0), cue("b", 3000.0, 4000.0)))
        // At 3100 b (3000..4000) is spoken. The later sync to 3500 and tick only report time 3.
        tickAt(3100.0)
        finish()
        service.sync(3500.0)
        ReflectionHelpers.callInstanceMethod<Unit>(service, "tick")
        // Moving back to 2900, before b's timeIn, lets the tick at 3100 speak b a second time.
        service.sync(2900.0)
        tickAt(3100.0)
        assertEquals(listOf("speak b", "time 3", "speak b"), said)
    }

    @Test
    fun pushedCuesFollowAndUpdatedCuesReplaceTheirNamesakeIfAny() {
        service.setCues(arrayOf(cue("a", 1000.0, 2000.0)))
        service.pushCues(arrayOf(cue("b", 3000.0, 4000.0)))
        // pushCues appended b after a. updateCues swaps b for its namesake with window 5000..6000.
        // z has no namesake and does not join the list; otherwise it would be due at 3500.
        service.updateCues(arrayOf(cue("z", 0.0, null), cue("b", 5000.0, 6000.0)))
        tickAt(3500.0)
        assertEquals(listOf("prepare b", "time 3"), said)
        said.clear()
        tickAt(5500.0)
        assertEquals(listOf("speak b", "time 5"), said)
    }
}
