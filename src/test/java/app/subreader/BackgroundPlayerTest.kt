/*
 * Checks BackgroundPlayer through a CuePlayer that records its calls. play adds the cue text and
 * stop adds "stop". available runs the whileTicking hook and answers !busy, so a test can make the
 * player busy or act in the middle of a tick. tickAt sets the time, then ticks.
 */
package app.subreader

import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** BackgroundPlayer's tick and seek rules, and the voice maps that JS and the Java module trade. */
@RunWith(RobolectricTestRunner::class)
class BackgroundPlayerTest {
    private val spoken = mutableListOf<String>()
    private var busy = false
    private var whileTicking: () -> Unit = {}
    private val player = Robolectric.setupService(BackgroundPlayer::class.java).also {
        it.setCuePlayer(object : CuePlayer {
            override fun play(cue: Subtitle.Cue) { spoken.add(cue.text) }
            override fun stop() { spoken.add("stop") }
            override fun available(): Boolean { whileTicking(); return !busy }
        })
    }

    private fun cue(text: String, timeIn: Double, timeOut: Double) = Subtitle.Cue().also { it.text = text; it.timeIn = timeIn; it.timeOut = timeOut }

    private fun tickAt(time: Double) {
        player.setTime(time)
        player.tick()
    }

    @Test
    fun oneCueATickAndABusyPlayerRetriesOnlyInsideTheWindow() {
        // At 500 only a and b are due, so a is spoken on this tick and b on the next. At 2100 the
        // busy player holds c back, and the next tick, still inside c's window, speaks it. d meets
        // a busy player at 3100 and has passed its timeOut by 3600, so it is never spoken.
        player.setCues(arrayOf(cue("a", 0.0, 1000.0), cue("b", 100.0, 1000.0), cue("c", 2000.0, 2500.0), cue("d", 3000.0, 3500.0)))
        tickAt(500.0)
        player.tick()
        busy = true
        tickAt(2100.0)
        busy = false
        player.tick()
        busy = true
        tickAt(3100.0)
        busy = false
        tickAt(3600.0)
        assertEquals(listOf("a", "b", "c"), spoken)
    }

    @Test
    fun cuesReplacedDuringATickWaitForItToEnd() {
        player.setCues(arrayOf(cue("a", 0.0, 100.0), cue("b", 200.0, 1000.0)))
        val replacer = Thread { player.setCues(arrayOf(cue("c", 5000.0, 6000.0))) }
        // The hook runs once, at the tick's first availability check. It starts setCues on another
        // thread and waits up to 300 ms for it. At 500 a's window has passed, so only b is spoken.
        whileTicking = { whileTicking = {}; replacer.start(); replacer.join(300) }
        tickAt(500.0)
        replacer.join()
        player.setTime(0.0)
        assertEquals(listOf("b"), spoken)
    }

    @Test
    fun mutedCuesCountAsPlayedAndSeekingBeforeTheLastSpokenCueSpeaksItAgain() {
        player.setCues(arrayOf(cue("a", 1000.0, 2000.0), cue("b", 3000.0, 4000.0)))
        player.mute()
        tickAt(1500.0)
        player.unmute()
        player.tick()
        tickAt(3500.0)
        tickAt(3200.0)
        player.setTime(2900.0)
        tickAt(3100.0)
        assertEquals(listOf("b", "stop", "b"), spoken)
    }

    @Test
    fun voiceMapsCarryTheLocale() {
        val map = WritableNativeMap()
        listOf("id" to "x", "name" to "N", "language" to "en", "country" to "GB", "variant" to "").forEach { map.putString(it.first, it.second) }
        val voice = Voice.fromMap(map)
        assertEquals(Locale.UK, voice.locale)
        assertEquals(mapOf("locale" to "en-GB", "id" to "x", "name" to "N", "language" to "en", "country" to "GB", "variant" to ""),
            (voice.toMap() as WritableNativeMap).toHashMap())
        assertEquals("en-", Voice(Locale.ENGLISH, "en", "English", "en").toMap().getString("locale"))
    }
}
