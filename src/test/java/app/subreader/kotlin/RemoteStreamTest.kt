/*
 * Exercises remote streams through HTTP services. The module loads streams by streamId, and lines
 * such as "PUT <console>/state" sent through Host change the service side, so the test can watch
 * the module react in host.printed. Tokens are built here from an exp value, which lets each test
 * decide whether a token has expired. Later tests use Authentication, StreamPlayer,
 * RemoteLiveStream and LiveSubtitlePlayer directly. They wait for network answers with
 * host.waitFor and read the private speech audio cache reflectively.
 */
package app.subreader.kotlin

import app.subreader.example.Host
import app.subreader.kotlin.LiveStreams.LocalLiveStream
import app.subreader.kotlin.LiveStreams.RemoteLiveStream
import app.subreader.kotlin.LiveSubtitles.LocalLiveSubtitle
import app.subreader.kotlin.LiveTrackPlayers.FailedStatus
import app.subreader.kotlin.LiveTrackPlayers.LiveSubtitlePlayer
import app.subreader.kotlin.LiveTrackPlayers.LiveSubtitlePlayerDelegate
import app.subreader.kotlin.LiveTrackPlayers.LoadedStatus
import app.subreader.kotlin.LiveTrackPlayers.LocalVoiceSource
import app.subreader.kotlin.LiveTrackPlayers.RemoteVoiceSource
import app.subreader.kotlin.LiveTrackPlayers.SpeechAudioCacheEntry
import app.subreader.kotlin.LiveTrackPlayers.Voice
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import java.lang.ref.WeakReference
import java.util.Base64

/** The remote-stream jobs against the stand-in servers (stubs/server), started by README's test command. */
@RunWith(RobolectricTestRunner::class)
class RemoteStreamTest {
    private val host = Host(false)
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Base path of the hamlet stream. PUT, POST, PATCH and DELETE lines under it change what the
     * module later receives.
     */
    private val console = "https://api.streamhost.example/streams/hamlet"

    /**
     * A three-part token: a fixed first part, the URL-safe unpadded Base64 of a JSON object
     * holding only exp, and an empty last part.
     */
    private fun token(exp: Long) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"exp":$exp}""".toByteArray()) + "."

    /**
     * exp values that isExpired judges as past and not past; the first test loads with expired and
     * the refresh token refresh-listener-1.
     */
    private val expired = token(1577836800)
    private val active = token(4102444800)

    private fun run(vararg lines: String) = lines.forEach { host.run(it) }

    private fun printed(prefix: String) = host.printed.filter { it.startsWith(prefix) }

    @Test
    fun remoteStreamReportsItselfAndFollowsTheConsole() {
        run("""RNStreamPlayer.load {"type":"remote","accessToken":"$expired","refreshToken":"refresh-listener-1","options":{"streamId":"hamlet"}}""", "wait 1500")
        // The finally block puts back the console's state, its info and the absence of a de track,
        // then resets the module, because other tests load the same hamlet stream.
        try {
            assertTrue(printed("event info").single().contains("\"title\":\"Hamlet\""))
            assertEquals("event time 0", printed("event time").single())
            assertEquals("""event tracks [{"id":"da","language":"da","type":"subtitle"},{"id":"en","language":"en","type":"subtitle"}]""", printed("event tracks").single())
            assertEquals("""event select voice {"type":"remote","id":"da-DK:da-DK-Stand-In-A","name":"da-DK-Stand-In-A","language":"da","locale":"da-DK"}""", printed("event select voice").single())
            // Only the type of each listed voice is compared, in list order.
            assertEquals(listOf("remote", "local", "remote", "remote", "remote", "local", "local"),
                Regex("\"type\":\"(\\w+)\"").findAll(printed("event voices").single()).map { it.groupValues[1] }.toList())
            assertTrue(printed("event cues").single().contains("\"Hvem der?\""))
            run("""RNStreamPlayer.selectVoice {"type":"remote","language":"en","name":"en-GB-Stand-In-B","locale":"en-GB"}""")
            assertEquals("""event select voice {"type":"remote","id":"en-GB:en-GB-Stand-In-B","name":"en-GB-Stand-In-B","language":"en","locale":"en-GB"}""", printed("event select voice").last())
            // Playing from 400, the cue 500..1500 becomes due within the wait and is spoken with
            // index 0.
            run("PUT $console/state {\"playing\":true,\"time\":400}", "wait 1500")
            assertEquals(listOf("event playing true"), printed("event playing"))
            assertEquals("""event speak cue {"cue":{"title":"Hvem der?","timeIn":500,"timeOut":1500},"index":0}""", printed("event speak cue").first())
            // A de track is added on the console and then selected. A POST adds "Halt!" at 9500
            // and a PATCH moves it to 9600, reported as push and update events whose id equals the
            // text.
            run("PUT $console/info {\"title\":\"Hamlet II\"}", "PUT $console/subtitles/de {\"cues\":[{\"text\":\"Wer da?\",\"timeIn\":9000}]}", "wait 300",
                "RNStreamPlayer.selectTrack \"de\"", "wait 500",
                "POST $console/subtitles/de/cues [{\"text\":\"Halt!\",\"timeIn\":9500}]",
                "PATCH $console/subtitles/de/cues [{\"text\":\"Halt!\",\"timeIn\":9600}]", "wait 300")
            assertEquals("""event info {"title":"Hamlet II"}""", printed("event info").last())
            assertTrue(printed("event tracks").last().contains("\"id\":\"de\""))
            assertTrue(printed("event cues").last().contains("\"Wer da?\""))
            // toSet() collapses repeated identical lines, so single() checks that there is one
            // distinct push event.
            assertEquals("""event push cues [{"id":"Halt!","text":"Halt!","timeIn":9500}]""", printed("event push cues").toSet().single())
            assertEquals("""event update cues [{"id":"Halt!","text":"Halt!","timeIn":9600}]""", printed("event update cues").toSet().single())
        } finally {
            run("PUT $console/state {\"playing\":false,\"time\":0}", "DELETE $console/subtitles/de",
                "PUT $console/info {\"title\":\"Hamlet\",\"duration\":5400000,\"cover\":{\"uri\":\"https://images.example/hamlet-cover.jpg\"},\"backdrop\":{\"uri\":\"https://images.example/hamlet-backdrop.jpg\"}}",
                "wait 500", "RNStreamPlayer.reset")
        }
    }

    /**
     * Loads a stream by id with the unexpired token.
     */
    private fun load(stream: String) = """RNStreamPlayer.load {"type":"remote","accessToken":"$active","refreshToken":"r","options":{"streamId":"$stream"}}"""

    @Test
    fun unknownStreamOrOneWithoutInfoLeavesTheModuleQuiet() {
        // Neither stream id leads to any event, even after waiting.
        run(load("nope"), "wait 800", load("rehearsal"), "wait 800")
        assertEquals(listOf<String>(), printed("event"))
    }

    @Test
    fun onlyTheLastSelectedTrackGetsAPlayerFollowsItsRoomAloneAndIsKeptWhileOffered() {
        // en and then da are selected before any wait, so only da gets a voice. Later en is
        // selected, da's cues are patched, and a de track is created and deleted. Finally da is
        // selected again and the module is reset.
        run(load("hamlet"), "wait 1500", "RNStreamPlayer.selectTrack \"en\"", "RNStreamPlayer.selectTrack \"da\"", "wait 800",
            "RNStreamPlayer.selectTrack \"en\"", "wait 500", "PATCH $console/subtitles/da/cues [{\"text\":\"Hvem der?\",\"timeIn\":500,\"timeOut\":1500}]",
            "PUT $console/subtitles/de {\"cues\":[]}", "DELETE $console/subtitles/de", "wait 300", "RNStreamPlayer.selectTrack \"da\"", "RNStreamPlayer.reset", "wait 800")
        // Switching back to da selects no second voice, and the en selected first, immediately
        // given up, gets none.
        assertEquals("a voice for each track kept, none for one given up", listOf("da", "en"),
            printed("event select voice").map { it.substringAfter("\"language\":\"").substringBefore("\"") })
        // The PATCH to da while en is selected yields no update cues event.
        assertEquals(listOf<String>(), printed("event update cues"))
    }

    @Test
    fun aStreamLoadedAgainOrResetIsLeft() {
        // Counts the lines before a console state change and returns only the event lines printed
        // after it.
        fun eventsAfterAStateChange(): List<String> {
            val seen = host.printed.size
            run("PUT $console/state {\"playing\":false,\"time\":0}", "wait 300")
            return host.printed.drop(seen).filter { it.startsWith("event") }
        }
        run(load("hamlet"), "wait 1500", load("hamlet"), "wait 1500")
        // A second load of the same stream gives a single time event, not one per load.
        assertEquals(listOf("event time 0"), eventsAfterAStateChange())
        run("RNStreamPlayer.reset")
        // After reset, the state change produces no event at all.
        assertEquals(listOf<String>(), eventsAfterAStateChange())
    }

    @Test
    fun withAnUnknownRefreshTokenOnlyLocalVoicesAreListed() {
        var refused = false
        // With the expired token and a refresh token the service does not know, the second
        // (failure) callback runs.
        Authentication(context, expired, "unknown").getActiveAccessToken({}, { refused = true })
        var voices: Array<Voice> = arrayOf()
        val player = StreamPlayer(context, LocalLiveStream(host.modules["RNStreamPlayer"] as EventEmitter), Authentication(context, expired, "unknown"))
        // StreamPlayer still answers the voice request, listing only en's local voices.
        player.getVoices("en") { voices = it }
        host.waitFor(500)
        assertTrue(refused)
        assertEquals(listOf("en-gb-local", "en-us-local"), voices.map { (it.source as LocalVoiceSource).voice.name }.sorted())
    }

    @Test
    fun expiryFollowsTheTokensExp() {
        val authentication = Authentication(context, active, "r")
        assertTrue(authentication.isExpired(expired))
        assertFalse(authentication.isExpired(active))
        // With 999_999 as the second argument, a token with exp 1000 is not counted as expired.
        assertFalse(authentication.isExpired(token(1000), 999_999))
        assertTrue("an unreadable token counts as expired", authentication.isExpired("not a token"))
        assertFalse("a token without exp does not expire", authentication.isExpired("e30.e30."))
    }

    @Test
    fun partialStateAndInfo() {
        val stream = RemoteLiveStream(context, active, "hamlet")
        // parseState needs both playing and time.
        assertNull(stream.parseState(JSONObject("""{"playing":true}""")))
        assertEquals(State(true, 5.0), stream.parseState(JSONObject("""{"playing":true,"time":5}""")))
        assertNull(stream.parseInfo(JSONObject("""{"duration":5}""")))
        // parseInfo needs a title. A non-number duration and a cover without uri leave nulls, and
        // only the backdrop, which has a uri, becomes an Image.
        assertEquals(Info("T", null, null, Image("b")), stream.parseInfo(JSONObject("""{"title":"T","duration":"x","cover":{},"backdrop":{"uri":"b"}}""")))
    }

    @Test
    fun speechAudioIsFetchedOnceRetriedAfterFailureAndNotPlayedWhenStale() {
        val spoken = mutableListOf<String>()
        // Each player speaks Danish with a remote voice of the given name.
        fun player(name: String) = LiveSubtitlePlayer(context, LocalLiveSubtitle(host.modules["RNStreamPlayer"] as EventEmitter, "da"),
            Voice("da", RemoteVoiceSource("da-DK", name)), 1.0f, Authentication(context, active, "r"))
        val player = player("da-DK-Stand-In-A")
        val delegate = object : LiveSubtitlePlayerDelegate {
            override fun onSpeakCue(cue: Cue, index: Int) { spoken.add(cue.text) }
            override fun onCues(cues: Array<Cue>) {}
            override fun onPushCues(cues: Array<Cue>) {}
            override fun onUpdateCues(cues: Array<Cue>) {}
        }
        player.delegate = WeakReference(delegate)
        // Reads the private speechAudioDataCache as a list of its entries.
        fun cache(of: LiveSubtitlePlayer) = ReflectionHelpers.getField<CircularArray<SpeechAudioCacheEntry>>(of, "speechAudioDataCache").toList()
        val first = Cue("Hej", "Hej", 0.0, null)
        player.prepareSpeech(first)
        player.prepareSpeech(first)
        host.waitFor(500)
        // Preparing the same cue twice leaves one cache entry, loaded once the wait is over.
        assertTrue(cache(player).single().status is LoadedStatus)
        player.speak(Cue("To", "To", 0.0, null), 0, {}, {})
        player.speak(Cue("Tre", "Tre", 0.0, null), 1, {}, {})
        host.waitFor(600)
        // Of two speak calls in a row, only the later cue reaches onSpeakCue.
        assertEquals(listOf("Tre"), spoken)

        val unknown = player("nobody")
        unknown.prepareSpeech(first)
        host.waitFor(500)
        unknown.prepareSpeech(first)
        host.waitFor(500)
        // With a voice name the server does not know, the first fetch fails. Preparing again after
        // that failure fetches anew, leaving two failed entries.
        assertEquals(2, cache(unknown).count { it.status is FailedStatus })
    }
}
