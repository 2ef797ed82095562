/*
 * Runs the Java StreamPlayer module through Host's line commands and checks what Host printed:
 * callbacks, events, TTS utterances and crashes, each filtered by prefix. Most tests begin with
 * load, which calls StreamPlayer.load for one stream and then waits 800 ms. cues reads the
 * player's cue texts by reflection, and spoken keeps the quoted text of each tts line.
 */
package app.subreader

import app.subreader.example.Host
import app.subreader.kotlin.RNStreamPlayerPackage
import com.facebook.react.bridge.ReactApplicationContext
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** The Java StreamPlayer's jobs, through the module that the package creates, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class StreamPlayerTest {
    /**
     * false keeps Host from echoing its lines to standard output; they are still collected in
     * printed.
     */
    private val host = Host(false)
    private val console = "https://api.streamhost.example/streams/hamlet"
    private val english = """{"id":"en_GB","name":"English","language":"en","country":"GB","variant":""}"""

    private fun run(vararg lines: String) = lines.forEach { host.run(it) }

    /**
     * Returns the lines that start with the prefix, with the prefix removed, so "event Info "
     * yields just the JSON of each Info event.
     */
    private fun printed(prefix: String) = host.printed.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }

    private fun load(stream: String = "hamlet") = run("""StreamPlayer.load "$stream" "token" "https://api.streamhost.example"""", "wait 800")

    /**
     * Reads the private cues array of the module's player by reflection and keeps only the texts.
     */
    private fun cues() = ReflectionHelpers.getField<Array<Subtitle.Cue>>((host.modules["StreamPlayer"] as StreamPlayer).player, "cues").map { it.text }

    /**
     * A tts line reads "tts <quoted text> voice ...", so the part before " voice" is the quoted
     * text.
     */
    private fun spoken() = printed("tts ").map { it.substringBefore(" voice") }

    @Test
    fun loadGivesTheStreamItsVoicesAndTheFirstVoicesCues() {
        load()
        // The load callback's arguments are [error, data], and a null first element means success.
        val answer = JSONArray(printed("callback ").single())
        assertTrue(answer.isNull(0))
        val data = answer.getJSONObject(1)
        assertEquals("Hamlet", data.getJSONObject("stream").getJSONObject("info").getString("title"))
        val voices = data.getJSONArray("voices")
        // Host makes da-DK the default locale, and the expected chosen voice and cues are the
        // Danish ones.
        assertEquals(listOf("da_DK", "en_US", "en_GB"), (0 until voices.length()).map { voices.getJSONObject(it).getString("id") })
        assertEquals("da_DK", data.getJSONObject("voice").getString("id"))
        assertEquals(listOf(1.0, 2.0, 0.5), listOf("speechRate", "maxSpeechRate", "minSpeechRate").map { data.getDouble(it) })
        assertEquals(listOf("Hvem der?", "Nej, svar mig!", "Længe leve kongen!"), cues())
    }

    @Test
    fun loadFallsBackToEnglishOrAnswersTheError() {
        load("peer-gynt")
        val peerGynt = "https://api.streamhost.example/streams/peer-gynt/subtitles/nb"
        run("PUT $peerGynt {\"cues\":[]}", "DELETE $peerGynt", "wait 300")
        assertEquals("languages without a voice keep English", listOf("[]", "[]"), printed("event Voices "))
        assertEquals(listOf<String>(), printed("crash ") + printed("event LoadingVoices "))
        load("nope")
        // Destructuring takes the first two callbacks in order: the answer to the peer-gynt load,
        // then the answer for nope.
        val (fallback, error) = printed("callback ")
        // The fallback voice has id en and an empty country, so its locale string is "en-";
        // Host.json prints 1.0 as 1 and 2.0 as 2.
        assertTrue(fallback.endsWith(""""voices":[],"voice":{"locale":"en-","id":"en","name":"English","language":"en","country":"","variant":""},"speechRate":1,"maxSpeechRate":2,"minSpeechRate":0.5}]"""))
        // The error text doubles as the assertion message, so a failure shows what was answered.
        assertTrue(error, error.startsWith("[\"HTTP 404") && error.endsWith(",null]"))
    }

    @Test
    fun callsBeforeTheServiceIsBoundAreIgnored() {
        // The module is built over a new context and no looper is run, so this checks that setTime
        // and play before binding leave player null and do not throw.
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val module = RNStreamPlayerPackage().createNativeModules(context).first { it.name == "StreamPlayer" } as StreamPlayer
        module.setTime(500.0)
        module.play()
        assertEquals(null, module.player)
    }

    @Test
    fun aConnectionUsedAgainFollowsOnlyTheNewStream() {
        // Records the time of each state that the connection delivers.
        val states = mutableListOf<Double>()
        val connection = StreamConnection("https://api.streamhost.example", "token")
        connection.onState(object : AsyncListener<Stream.State, String> {
            override fun onValue(value: Stream.State) { states.add(value.time) }
            override fun onError(error: String) {}
        })
        // The same connection follows hamlet, is disconnected and then connects to peer-gynt;
        // after that both streams' state is PUT, and one recorded state in all is expected.
        connection.connect("hamlet")
        run("wait 500")
        connection.disconnect()
        run("wait 300")
        connection.connect("peer-gynt")
        run("wait 500", "PUT $console/state {\"playing\":false,\"time\":0}",
            "PUT https://api.streamhost.example/streams/peer-gynt/state {\"playing\":false,\"time\":0}", "wait 300")
        connection.disconnect()
        assertEquals(1, states.size)
    }

    @Test
    fun dueCuesAreSpokenOncePausedResumedAndSpokenAgainAfterSeekingBack() {
        load()
        // With Danish cues at 500–1500 and 1800–2600 ms, starting at 1000 and playing 900 ms
        // speaks both. Nothing is spoken during the pause. After resuming, setTime 1700 moves
        // before the last spoken cue, so "Nej, svar mig!" is spoken again, now at rate 1.5.
        run("StreamPlayer.setTime 1000", "StreamPlayer.play", "wait 900", "StreamPlayer.pause", "wait 1000",
            "StreamPlayer.setSpeechRate 1.5", "StreamPlayer.setPlaying true", "wait 300", "StreamPlayer.setTime 1700", "wait 300", "StreamPlayer.stop")
        assertEquals(listOf("\"Hvem der?\"", "\"Nej, svar mig!\"", "\"Nej, svar mig!\""), spoken())
        assertTrue(printed("tts ").last().endsWith("rate 1.5"))
    }

    @Test
    fun aVoiceInAnotherLanguageLoadsItsSubtitlesFirst() {
        load()
        // English loads the en subtitle, so cues switch to "Who's there?". en_US shares the
        // language and answers without a wait. de_DE's subtitle gets a 404, so its callback
        // carries the error and the English cues stay.
        run("StreamPlayer.setVoice $english", "wait 500")
        assertEquals("Who's there?", cues().first())
        run("""StreamPlayer.setVoice {"id":"en_US","name":"English","language":"en","country":"US","variant":""}""")
        assertTrue(printed("callback ").last().contains("\"en_US\""))
        run("""StreamPlayer.setVoice {"id":"de_DE","name":"Deutsch","language":"de","country":"DE","variant":""}""", "wait 500")
        assertTrue(printed("callback ").last().startsWith("[\"HTTP 404"))
        assertEquals("Who's there?", cues().first())
    }

    @Test
    fun theConsolesChangesReachJSAndThePlayer() {
        load()
        try {
            // Host.json prints the whole-number time 400 as 400 in the PlayState event.
            run("PUT $console/state {\"playing\":true,\"time\":400}", "wait 400")
            assertEquals("""{"time":400,"playing":true}""", printed("event PlayState ").last())
            // The pushed cue becomes due at 900 ms; the expected spoken text has lost the hyphen
            // and the dash, while cues() keeps the text as sent.
            run("PUT $console/subtitles/da {\"cues\":[{\"text\":\"Stille-det – kommer\",\"timeIn\":900,\"timeOut\":1900}]}", "wait 600")
            assertEquals(listOf("\"Hvem der?\"", "\"Stilledet  kommer\""), spoken())
            // The first info has no images, and only the second, complete info is expected as an
            // Info event.
            run("PUT $console/info {\"title\":\"Ny\"}", "PUT $console/info {\"title\":\"Ny\",\"cover\":{\"uri\":\"c\"},\"backdrop\":{\"uri\":\"b\"}}", "wait 300")
            assertEquals("an info without images is no second answer to load", 1, printed("callback ").size)
            assertEquals("""{"title":"Ny","backdrop":{"uri":"b"},"cover":{"uri":"c"}}""", printed("event Info ").single())
            // Selecting English and then deleting its subtitle leaves da_DK as the only voice
            // offered; the Danish voice is selected again, with the pushed Danish cue still in
            // place.
            run("StreamPlayer.setVoice $english", "wait 300", "DELETE $console/subtitles/en", "wait 500")
            assertEquals(listOf("da_DK"), printed("event Voices ").map { JSONArray(it).getJSONObject(0).getString("id") })
            assertEquals(listOf("[{\"locale\":\"da-DK\"", "[]"), printed("event LoadingVoices ").map { it.substringBefore(",") })
            assertTrue(printed("event Voice ").single().contains("\"da_DK\""))
            assertEquals(listOf("Stille-det – kommer"), cues())
        } finally {
            // Puts the hamlet stream's state, subtitles and info back as the other tests expect
            // them, then resets the player.
            run("PUT $console/state {\"playing\":false,\"time\":0}",
                "PUT $console/subtitles/da {\"cues\":[{\"text\":\"Hvem der?\",\"timeIn\":500,\"timeOut\":1500},{\"text\":\"Nej, svar mig!\",\"timeIn\":1800,\"timeOut\":2600},{\"text\":\"Længe leve kongen!\",\"timeIn\":2800,\"timeOut\":3600}]}",
                "PUT $console/subtitles/en {\"cues\":[{\"text\":\"Who's there?\",\"timeIn\":500,\"timeOut\":1500},{\"text\":\"Nay, answer me.\",\"timeIn\":1800,\"timeOut\":2600},{\"text\":\"Long live the king!\",\"timeIn\":2800,\"timeOut\":3600}]}",
                "PUT $console/info {\"title\":\"Hamlet\",\"duration\":5400000,\"cover\":{\"uri\":\"https://images.example/hamlet-cover.jpg\"},\"backdrop\":{\"uri\":\"https://images.example/hamlet-backdrop.jpg\"}}",
                "StreamPlayer.reset")
        }
    }

    @Test
    fun resetUnsubscribesDisconnectsAndStopsSpeaking() {
        load()
        try {
            // reset comes right after play, so the state PUT that follows must reach neither JS
            // nor speech: the PlayState count stays at one and nothing is spoken.
            run("StreamPlayer.setTime 400", "StreamPlayer.play", "StreamPlayer.reset", "PUT $console/state {\"playing\":true,\"time\":400}", "wait 800")
            assertEquals(1, printed("event PlayState ").size)
            assertEquals(listOf<String>(), spoken())
        } finally {
            // Restores the paused state at time 0 even when an assertion fails.
            run("PUT $console/state {\"playing\":false,\"time\":0}")
        }
    }
}
