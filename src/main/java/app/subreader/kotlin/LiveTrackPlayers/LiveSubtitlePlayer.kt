/*
 * Speaks live subtitle cues aloud, either through the on-device text-to-speech engine or by
 * playing audio fetched from a GraphQL speech-synthesis mutation, and relays cue and time events
 * between the subtitle source, a player service and weakly held delegates. Nothing is wired up
 * until the speech engine reports a successful start; only then does the subtitle load and the
 * service start. Remote audio is kept in a list of entries matched on text, language code, voice
 * name and speech rate: prepareSpeech fills it ahead of time and speak reads from it or fetches.
 * The current text, language and voice fields record the latest remote request so that late
 * responses for older cues are dropped.
 */
package app.subreader.kotlin.LiveTrackPlayers

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import app.subreader.kotlin.Authentication
import app.subreader.kotlin.CircularArray
import app.subreader.kotlin.Cue
import app.subreader.kotlin.GraphQLClient
import app.subreader.kotlin.LiveSubtitles.LiveSubtitle
import app.subreader.kotlin.LiveSubtitles.LiveSubtitleDelegate
import com.android.volley.Response
import org.json.JSONObject
import java.lang.ref.WeakReference

class LiveSubtitlePlayer(
    context: Context, private val liveSubtitle: LiveSubtitle, voice: Voice, speechRate: Float, authentication: Authentication
) :
    LiveSubtitleDelegate, LiveSubtitlePlayerServiceDelegate, LiveTrackPlayerDelegate, LiveTrackPlayer {
    val context: Context
    var voice: Voice
    var speechRate: Float

    /**
     * Weak references so this player does not keep its listeners alive; onTime is passed straight
     * to this one.
     */
    override var trackDelegate: WeakReference<LiveTrackPlayerDelegate>? = null
    var delegate: WeakReference<LiveSubtitlePlayerDelegate>? = null

    private var authentication: Authentication
    private val playerService: LiveSubtitlePlayerService
    internal val graphQLClient: GraphQLClient
    /**
     * Created with 40 as its argument; lookups skip failed entries, so a failed key is fetched
     * again on the next request.
     */
    private var speechAudioDataCache: CircularArray<SpeechAudioCacheEntry>
    private var mediaPlayer: MediaPlayer
    private var tts: TextToSpeech
    /**
     * Key of the newest remote speak request; audio whose key differs when it arrives is not
     * played.
     */
    private var currentText: String? = null
    private var currentLanguageCode: String? = null
    private var currentVoiceName: String? = null

    init {
        this.context = context
        this.voice = voice
        this.speechRate = speechRate
        this.authentication = authentication

        playerService = LiveSubtitlePlayerService()
        graphQLClient = GraphQLClient(this.context, "https://api.speechapp.example/graphql")

        speechAudioDataCache = CircularArray(40)
        mediaPlayer = MediaPlayer()
        // If the engine does not report SUCCESS, the subtitle never loads and the service never
        // starts, so no cues arrive. The third argument names the engine package to use.
        tts = TextToSpeech(context, { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The delegate is set before load so that cues delivered during loading reach
                // onCues.
                liveSubtitle.delegate = WeakReference(this)
                liveSubtitle.load()
                playerService.trackDelegate = WeakReference(this)
                playerService.delegate = WeakReference(this)
                LiveSubtitlePlayerService.startService(context)
            }
        }, "com.google.android.tts")
    }

    override fun onTime(time: Double) {
        this.trackDelegate?.get()?.onTime(time)
    }

    override fun speak(cue: Cue, index: Int, onDone: () -> Unit, onError: () -> Unit) {
        // Newlines become spaces first, then hyphens and en dashes become newlines, e.g.
        // "Hi\n-there" becomes "Hi \nthere". The remote path and the utterance id use the
        // untransformed cue.text.
        val text = cue.text.replace("\n", " ").replace("-", "\n").replace("–", "\n")
        when (val source = voice.source) {
            is LocalVoiceSource -> {
                tts.voice = source.voice
                tts.setSpeechRate(speechRate)
                // The listener is replaced on every call, so its callbacks refer to this cue;
                // QUEUE_FLUSH drops anything still being spoken.
                tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        delegate?.get()?.onSpeakCue(cue, index)
                    }

                    override fun onDone(utteranceId: String?) {
                        onDone()
                    }

                    override fun onError(utteranceId: String?) {
                        onError()
                    }
                })
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle.EMPTY, cue.text)
            }
            is RemoteVoiceSource -> {
                // Listeners are replaced per cue; the cue is reported as spoken only once the
                // audio is prepared and starting.
                mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                    override fun onPrepared(player: MediaPlayer) {
                        delegate?.get()?.onSpeakCue(cue, index)
                        mediaPlayer.start()
                    }
                })
                mediaPlayer.setOnCompletionListener { onDone() }
                // Set before the request so the onData check compares against this cue even if the
                // cached answer returns at once.
                currentText = cue.text
                currentLanguageCode = source.languageCode
                currentVoiceName = source.name
                getSpeechAudio(
                    cue.text, source.languageCode, source.name, speechRate, onData = { data, text, languageCode, name, speechRate ->
                        if (text == currentText && languageCode == currentLanguageCode && name == currentVoiceName && speechRate == this.speechRate) {
                            val dataUri = "data:audio/mp3;base64,$data"
                            // reset returns the player to its idle state whatever it was doing,
                            // which setDataSource requires.
                            mediaPlayer.reset()
                            mediaPlayer.setDataSource(dataUri)
                            mediaPlayer.prepareAsync()
                        }
                    }, onError = { onError() })

            }
            else -> {
                // A source of any other kind is not spoken; the cue is treated as done
                // immediately.
                onDone()
            }
        }
    }

    /**
     * Prefetch only: no callbacks are passed, so the result just lands in the cache. An entry that
     * is still loading also counts as present, so no second request is made here.
     */
    override fun prepareSpeech(cue: Cue) {
        if (voice.source is RemoteVoiceSource) {
            val source = voice.source as RemoteVoiceSource
            val cache = getSpeechAudioCache(cue.text, source.languageCode, source.name, speechRate)
            if (cache == null) {
                getSpeechAudio(cue.text, source.languageCode, source.name, speechRate)
            }
        }
    }

    private fun getSpeechAudio(
        text: String,
        languageCode: String,
        name: String,
        speechRate: Float,
        onData: ((base64EncodedData: String, text: String, languageCode: String, name: String, speechRate: Float) -> Unit)? = null,
        onError: (() -> Unit)? = null
    ) {
        val cache = getSpeechAudioCache(text, languageCode, name, speechRate)
        val status = cache?.status
        // Only a loaded entry is reused, and its data is delivered synchronously; any other case
        // records a new loading entry and fetches.
        if (status is LoadedStatus) {
            onData?.invoke(status.data, text, languageCode, name, speechRate)
            return
        } else {
            speechAudioDataCache.add(
                SpeechAudioCacheEntry(
                    languageCode, name, text, LoadingStatus(), speechRate
                )
            )
            fetchSpeechAudio(
                text, languageCode, name, speechRate,
                Response.Listener<String> { data ->
                    getSpeechAudioCache(text, languageCode, name, speechRate)?.status =
                        LoadedStatus(data)
                    onData?.invoke(
                        data,
                        text,
                        languageCode,
                        name,
                        speechRate
                    )
                },
                Response.ErrorListener {
                    // A failed entry becomes invisible to getSpeechAudioCache, so the next request
                    // for this key fetches again.
                    getSpeechAudioCache(text, languageCode, name, speechRate)?.status =
                        FailedStatus()
                    onError?.invoke()
                })
        }
    }

    private fun getSpeechAudioCache(
        text: String,
        languageCode: String,
        name: String,
        speechRate: Float
    ): SpeechAudioCacheEntry? {
        return speechAudioDataCache.firstOrNull { cache ->
            cache.languageCode == languageCode && cache.name == name && cache.text == text && cache.status !is FailedStatus && cache.speechRate == speechRate
        }
    }

    private fun fetchSpeechAudio(
        text: String,
        languageCode: String,
        name: String,
        speechRate: Float,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) {
        // An access token is obtained first; a failure there or in the GraphQL request goes to the
        // same errorListener.
        authentication.getActiveAccessToken(Response.Listener<String> { accessToken ->
            graphQLClient.request(
                """
            mutation SynthesizeSpeech(${"$"}text: String!, ${"$"}languageCode: String!, ${"$"}name: String!, ${"$"}speechRate: Float!) {
                 synthesizeSpeech(text: ${"$"}text, languageCode: ${"$"}languageCode, name: ${"$"}name, speechRate: ${"$"}speechRate)
            }
            """.trimIndent(),
                mapOf(
                    "text" to text,
                    "languageCode" to languageCode,
                    "name" to name,
                    "speechRate" to speechRate
                ),
                mapOf("Authorization" to "Bearer $accessToken"),
                Response.Listener { data: JSONObject ->
                    listener.onResponse(data.getJSONObject("data").getString("synthesizeSpeech"))
                }, errorListener
            )
        }, errorListener)
    }

    override fun play() {
        mediaPlayer.start()
        playerService.play()
    }

    override fun pause() {
        mediaPlayer.pause()
        playerService.pause()
    }

    /**
     * Both engines are stopped so speech from the old position does not continue after the service
     * seeks. The next remote cue resets and prepares the player again before playing.
     */
    override fun setTime(time: Double) {
        tts.stop()
        mediaPlayer.stop()
        playerService.setTime(time)
    }

    /**
     * Unlike setTime, speech already playing is left running.
     */
    override fun sync(time: Double) {
        playerService.sync(time)
    }

    override fun stop() {
        mediaPlayer.stop()
        playerService.stop()
        LiveSubtitlePlayerService.stopService(context)
        // A stopped player is done: its track is left, audio that arrives later is not played,
        // and both engines go.
        liveSubtitle.stop()
        currentText = null
        // After shutdown and release neither engine can be used again, so this instance cannot be
        // restarted.
        tts.shutdown()
        mediaPlayer.release()
    }

    // LiveSubtitleDelegate
    override fun onCues(cues: Array<Cue>) {
        // The service receives the cues before the delegate is told.
        playerService.setCues(cues)
        delegate?.get()?.onCues(cues)
    }

    override fun onPushCues(cues: Array<Cue>) {
        playerService.pushCues(cues)
        delegate?.get()?.onPushCues(cues)
    }

    override fun onUpdateCues(cues: Array<Cue>) {
        playerService.updateCues(cues)
        delegate?.get()?.onUpdateCues(cues)
    }
}
