/*
 * Checks the local-stream path by feeding Host text commands. Lines naming RNStreamPlayer call the
 * module, and "wait N" lets time pass. Whatever the module emits or sends to TTS comes back as
 * lines in host.printed, which printed() filters by prefix. start() loads a local stream, then
 * sets tracks, voice, cues, time and playing in that order, with waits between so each answer
 * arrives before the next step. The last test calls the make* parsers directly on maps and JSON.
 */
package app.subreader.kotlin

import app.subreader.example.Host
import com.facebook.react.bridge.WritableNativeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** The local-stream jobs, through the module that the package creates, with JS played by the example's host. */
@RunWith(RobolectricTestRunner::class)
class LocalStreamTest {
    /**
     * Access token passed unchanged in every load of this class.
     */
    private val token = "eyJhbGciOiJub25lIiwidHlwIjoiSldUIn0.eyJzdWIiOiJsaXN0ZW5lciIsImV4cCI6NDEwMjQ0NDgwMH0."
    private val host = Host(false)

    /**
     * Runs each line through the host in order.
     */
    private fun run(vararg lines: String) = lines.forEach { host.run(it) }

    private fun printed(prefix: String) = host.printed.filter { it.startsWith(prefix) }

    /** A playing local stream with a Danish and an English track, Danish cues and a local Danish voice. */
    private fun start(tracks: String = """[{"id":"da","language":"da"},{"id":"en","language":"en"}]""") = run(
        """RNStreamPlayer.load {"type":"local","accessToken":"$token","refreshToken":"r"}""",
        """RNStreamPlayer.setTracks $tracks""",
        "wait 300",
        """RNStreamPlayer.selectVoice {"type":"local","language":"da","name":"da-dk-local"}""",
        "wait 200",
        """RNStreamPlayer.setCues "da" [{"text":"Hej-med dig","timeIn":200,"timeOut":900}]""",
        """RNStreamPlayer.pushCues "da" [{"text":"Farvel","timeIn":1000}]""",
        "RNStreamPlayer.setTime 0",
        "RNStreamPlayer.setPlaying true")

    @Test
    fun localStreamAsksJSAndReportsWhatItAnswers() {
        // Three loads without a usable type, or remote without options.streamId.
        run("""RNStreamPlayer.load {"accessToken":"$token","refreshToken":"r"}""",
            """RNStreamPlayer.load {"type":"other","accessToken":"$token","refreshToken":"r"}""",
            """RNStreamPlayer.load {"type":"remote","accessToken":"$token","refreshToken":"r"}""")
        assertEquals("a load without type, of another type or of a remote stream without id does nothing", listOf<String>(), printed("event"))
        // Sent before any stream is loaded, so it produces no info event; only the setInfo after
        // start does.
        run("""RNStreamPlayer.setInfo {"title":"Hamlet","cover":{"uri":"c.jpg"}}""")
        // The third track has no language, so it is missing from the tracks event.
        start("""[{"id":"da","language":"da"},{"id":"en","language":"en"},{"id":"x"}]""")
        // A load first asks JS for playing, info, time and tracks, in that order.
        assertEquals(listOf("event request playing null", "event request info null", "event request time null", "event request tracks null"), printed("event request ").take(4))
        assertTrue(printed("event").containsAll(listOf(
            """event tracks [{"id":"da","language":"da","type":"subtitle"},{"id":"en","language":"en","type":"subtitle"}]""",
            """event select track {"id":"da","language":"da","type":"subtitle"}""",
            """event select voice {"type":"remote","id":"da-DK:da-DK-Stand-In-A","name":"da-DK-Stand-In-A","language":"da","locale":"da-DK"}""",
            "event time 0", "event playing true", "event request cues \"da\"")))
        // The voices list also holds local voices of other languages, such as en-gb-local.
        assertTrue(printed("event voices").single().contains("\"en-gb-local\""))
        run("""RNStreamPlayer.setInfo {"title":"Hamlet","cover":{"uri":"c.jpg"}}""")
        assertEquals("""event info {"title":"Hamlet","cover":{"uri":"c.jpg"}}""", printed("event info").single())
    }

    @Test
    fun dueCuesAreSpokenInOrderAndTimeIsReportedEachSecond() {
        start()
        run("wait 1200")
        assertEquals(listOf(
            """event speak cue {"cue":{"title":"Hej-med dig","timeIn":200,"timeOut":900},"index":0}""",
            """event speak cue {"cue":{"title":"Farvel","timeIn":1000},"index":1}"""), printed("event speak cue"))
        // The hyphen in the cue text reaches TTS as a line break. The voice is the selected local
        // one, at the default rate of 1.0.
        assertEquals("tts \"Hej\\nmed dig\" voice da-dk-local rate 1.0", printed("tts").first())
        // The first 12 characters are exactly "event time N", so the rest of each line is ignored.
        assertEquals(listOf("event time 0", "event time 1"), printed("event time").map { it.substring(0, 12) })
    }

    @Test
    fun anotherTrackGetsAVoiceOfItsLanguageAndAskedVoiceAndRateAreUsed() {
        start()
        // After selecting en, the module picks a remote en voice itself before the asked local
        // voice replaces it. The speech rate of 1.5 is then passed on to TTS.
        run("""RNStreamPlayer.selectTrack "en"""", "wait 100", "RNStreamPlayer.setSpeechRate 1.5",
            """RNStreamPlayer.selectVoice {"type":"local","language":"en","name":"en-us-local"}""", "wait 200",
            """RNStreamPlayer.setCues "da" [{"text":"Sent","timeIn":0}]""", """RNStreamPlayer.setCues "en" [{"text":"Hello","timeIn":0}]""", "wait 300")
        assertEquals("""event select track {"id":"en","language":"en","type":"subtitle"}""", printed("event select track").last())
        // One voice is selected per step: remote da, local da, remote en, local en.
        assertEquals(listOf("da-DK-Stand-In-A", "da-dk-local", "en-GB-Stand-In-B", "en-us-local"), printed("event select voice").map { it.substringAfter("\"name\":\"").substringBefore("\"") })
        assertEquals(listOf("event request cues \"da\"", "event request cues \"en\""), printed("event request cues"))
        assertEquals("event set speech rate 1.5", printed("event set speech rate").single())
        assertEquals("tts \"Hello\" voice en-us-local rate 1.5", printed("tts").last())
        assertTrue("cues answered late for the track before are dropped", printed("event cues").none { it.contains("Sent") })
    }

    @Test
    fun nothingIsSpokenAfterReset() {
        start()
        // After reset, nothing reaches TTS even though cues become due during the 1200 ms wait.
        run("RNStreamPlayer.reset", "wait 1200")
        assertEquals(listOf<String>(), printed("tts"))
    }

    @Test
    fun theTrackInTheDefaultLocaleIsPreferred() {
        val default = Locale.getDefault()
        Locale.setDefault(Locale.UK)
        try {
            start()
        } finally {
            // Restored in finally so later tests run with the JVM's own default locale.
            Locale.setDefault(default)
        }
        // With a UK default, en is the first and only track selected, ahead of da, which comes
        // first in the list.
        assertEquals("""event select track {"id":"en","language":"en","type":"subtitle"}""", printed("event select track").single())
    }

    @Test
    fun incompleteMapsAreRejected() {
        fun map(vararg entries: Pair<String, Any>) = WritableNativeMap().apply {
            // Strings go in with putString and numbers with putDouble, as the parsers read them.
            entries.forEach { (key, value) -> if (value is String) putString(key, value) else putDouble(key, (value as Number).toDouble()) }
        }
        assertNull(makeCue(map("timeIn" to 1)))
        assertNull(makeCue(map("text" to "a")))
        // makeCue needs both text and timeIn, and a missing timeOut becomes null; both leading
        // fields of Cue take the text.
        assertEquals(Cue("a", "a", 1.0, null), makeCue(map("text" to "a", "timeIn" to 1)))
        // JSON input follows the same rule as maps.
        assertNull(makeCue(org.json.JSONObject("""{"text":"a"}""")))
        assertNull(makeTrack(map("id" to "a")))
        assertNull(makeTrack(map("language" to "da")))
        // makeTrack needs both id and language, and makeInfo needs a title; nothing else is
        // required.
        assertNull(makeInfo(map("duration" to 1)))
        assertEquals(Info("T", null, null, null), makeInfo(map("title" to "T")))
    }
}
