/*
 * Connects a live stream to a player that reads its subtitle cues aloud. Once the TextToSpeech
 * engine reports success, this object becomes the stream's delegate and loads it, and track lists,
 * play state and time then arrive through the stream callbacks. Selecting a track stops the
 * current player, resolves a voice for the track's language from local engine voices and remote
 * GraphQL voices, and builds a LiveSubtitlePlayer that starts from the stored time, playing flag
 * and speech rate. Player and stream events are forwarded to a weakly held StreamPlayerDelegate,
 * and stop shuts down the player, the stream and the speech engine.
 */
package app.subreader.kotlin

import android.content.Context
import android.speech.tts.TextToSpeech
import app.subreader.kotlin.LiveStreams.LiveStream
import app.subreader.kotlin.LiveStreams.LiveStreamDelegate
import app.subreader.kotlin.LiveTrackPlayers.LiveSubtitlePlayer
import app.subreader.kotlin.LiveTrackPlayers.LiveSubtitlePlayerDelegate
import app.subreader.kotlin.LiveTrackPlayers.LiveTrackPlayer
import app.subreader.kotlin.LiveTrackPlayers.LiveTrackPlayerDelegate
import app.subreader.kotlin.LiveTrackPlayers.LocalVoiceSource
import app.subreader.kotlin.LiveTrackPlayers.RemoteVoiceSource
import app.subreader.kotlin.LiveTrackPlayers.Voice
import com.android.volley.Response
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale
import org.json.JSONObject

class StreamPlayer(var context: Context, var liveStream: LiveStream, var authentication: Authentication) : LiveTrackPlayerDelegate, LiveSubtitlePlayerDelegate, LiveStreamDelegate {
    /**
     * Last track list received from the stream; selectTrack(id) searches only this array.
     */
    var tracks: Array<Track> = arrayOf()
    /**
     * Speech rate given to each newly built subtitle player.
     */
    var _speechRate: Float = 1.0f

    var graphQLClient = GraphQLClient(context, "https://api.streamvoice.example/graphql")
    var tts: TextToSpeech

    var track: Track? = null
    var liveTrackPlayer: LiveTrackPlayer? = null
    /**
     * Time and playing flag mirror the stream's last state, so a player built later starts in step
     * with it.
     */
    var time: Double = 0.0
    /**
     * Reused for a new track only when its language equals the track's language.
     */
    var voice: Voice? = null
    var playing: Boolean = false

    /**
     * Held weakly, so this player does not keep its delegate alive.
     */
    var delegate: WeakReference<StreamPlayerDelegate>? = null

    init {
        // The stream is only loaded once the speech engine is ready
        tts = TextToSpeech(context, { status ->
            if (status == TextToSpeech.SUCCESS) {
                liveStream.delegate = WeakReference(this)
                liveStream.load()
            }
        }, "com.google.android.tts")
    }

    /**
     * Only subtitle players take a rate. The value is stored even when there is no player, so the
     * next player built uses it.
     */
    fun setSpeechRate(speechRate: Float) {
        val liveTrackPlayer = liveTrackPlayer
        if (liveTrackPlayer is LiveSubtitlePlayer) {
            liveTrackPlayer.speechRate = speechRate
        }

        _speechRate = speechRate

        delegate?.get()?.didSetSpeechRate(speechRate)
    }

    /**
     * An id missing from the current track list is ignored.
     */
    fun selectTrack(id: String) {
        tracks.find { it.id == id }?.let {
            selectTrack(it)
        }
    }

    /**
     * The old player is stopped and cleared first, because the new one may only arrive after an
     * asynchronous voice lookup.
     */
    private fun selectLiveTrack(liveTrack: LiveTrack) {
        liveTrackPlayer?.stop()
        liveTrackPlayer = null

        getPlayerForLiveTrack(liveTrack) { liveTrackPlayer ->
            liveTrackPlayer.setTime(time)
            if (playing) {
                liveTrackPlayer.play()
            } else {
                liveTrackPlayer.pause()
            }
            // The field is set only after configuration. Until then, play, pause and time updates
            // reach no player; the new one starts from the stored time and playing flag.
            this.liveTrackPlayer = liveTrackPlayer
        }
    }

    /**
     * Only subtitle tracks produce a player; for any other track kind the callback is never called
     * and no player is set.
     */
    private fun getPlayerForLiveTrack(liveTrack: LiveTrack, callback: (LiveTrackPlayer) -> Unit) {
        when (val track = liveTrack.track) {
            is LiveSubtitleTrack -> {
                // The voice has to match the track language; otherwise the preferred voice is selected first.
                if (voice?.language == liveTrack.language) {
                    voice?.let {
                        val player = LiveSubtitlePlayer(context, track.liveSubtitle, it, _speechRate, authentication)
                        // The player reports both cue and time events back to this object, which
                        // forwards them.
                        player.delegate = WeakReference(this)
                        player.trackDelegate = WeakReference(this)
                        callback(player)
                    }
                } else {
                    getPreferredVoice(liveTrack.language) { voice ->
                        // A track selected meanwhile, or a stop, makes this player unwanted.
                        if (this.track?.id != liveTrack.id) return@getPreferredVoice
                        this.voice = voice
                        delegate?.get()?.didSelectVoice(voice)
                        val player = LiveSubtitlePlayer(context, track.liveSubtitle, voice, _speechRate, authentication)
                        player.delegate = WeakReference(this)
                        player.trackDelegate = WeakReference(this)
                        callback(player)
                    }
                }
            }
        }
    }

    /**
     * The voice is swapped on the running player at once and is also kept for later tracks of the
     * same language.
     */
    fun selectVoice(voice: Voice) {
        this.voice = voice
        val liveTrackPlayer = liveTrackPlayer
        if (liveTrackPlayer is LiveSubtitlePlayer) {
            liveTrackPlayer.voice = voice
        }
        delegate?.get()?.didSelectVoice(voice)
    }

    /**
     * Reselecting the current id does nothing, so a repeated track list does not restart playback.
     * The track is stored before the player is built because the voice callback checks it.
     */
    fun selectTrack(track: Track) {
        if (this.track?.id == track.id) return
        this.track = track
        val liveTrack = liveStream.liveTrackFor(track)
        delegate?.get()?.didSelectTrack(track)
        selectLiveTrack(liveTrack)
    }

    /**
     * Matching uses the language subtag only. With a default locale of de-DE, tracks [en, de-AT]
     * give de-AT, and tracks [en, fr] give en.
     */
    private fun getPreferredTrack(tracks: Array<Track>): Track? {
        if (tracks.isEmpty()) return null

        for (track in tracks) {
            // Only the language counts, so a track tagged "en" matches a default of en-US.
            if (Locale.forLanguageTag(track.language).language == Locale.getDefault().language) {
                return track
            }
        }

        // Fall back to the first available track
        return tracks[0]
    }

    /**
     * Takes the first voice found, which is a remote voice whenever the remote lookup returned
     * any. With an empty list, it wraps the engine's default voice under the requested language.
     */
    private fun getPreferredVoice(language: String, callback: (Voice) -> Unit) {
        getVoices(language) { voices ->
            callback(voices.getOrElse(0) { Voice(language, LocalVoiceSource(tts.defaultVoice)) })
        }
    }

    fun getVoices(language: String, callback: (Array<Voice>) -> Unit) {
        // A null voice set from the engine becomes an empty list. Each voice's locale language is
        // compared with the language string exactly as it was passed in.
        val localVoices = tts.voices.orEmpty().filter {
            it.locale.language == language
        }.map {
            Voice(language, LocalVoiceSource(it))
        }

        // Remote voices are added to the local ones; on any error only the local voices are returned
        authentication.getActiveAccessToken(Response.Listener<String> { accessToken ->
            graphQLClient.request(
                "query VoicesForLanguage(\$languageCode: String!) {\n  voicesForLanguage(languageCode: \$languageCode) {\n    name\n    languageCodes\n  }\n}",
                mapOf("languageCode" to language),
                mapOf("Authorization" to "Bearer $accessToken"),
                Response.Listener<JSONObject> { response ->
                    val voicesJson = response.getJSONObject("data").getJSONArray("voicesForLanguage")
                    // One Voice is added per name and language code, so a voice listing [en-US,
                    // en-GB] yields two entries, both tagged with the requested language.
                    val remoteVoices: MutableList<Voice> = ArrayList()
                    for (i in 0 until voicesJson.length()) {
                        val voiceJson = voicesJson.getJSONObject(i)
                        val name = voiceJson.getString("name")
                        val languageCodes = voiceJson.getJSONArray("languageCodes")
                        for (j in 0 until languageCodes.length()) {
                            val languageCode = languageCodes.getString(j)
                            remoteVoices.add(Voice(language, RemoteVoiceSource(languageCode, name)))
                        }
                    }
                    // Remote voices come first so that getPreferredVoice picks them.
                    callback((remoteVoices + localVoices).toTypedArray())
                },
                Response.ErrorListener {
                    callback(localVoices.toTypedArray())
                })
        }, Response.ErrorListener {
            callback(localVoices.toTypedArray())
        })
    }

    /**
     * Clearing the track makes any pending voice lookup drop its player. After shutdown, the
     * speech engine cannot be used again.
     */
    fun stop() {
        liveTrackPlayer?.stop()
        track = null
        liveStream.stop()
        tts.shutdown()
    }

    override fun onSpeakCue(cue: Cue, index: Int) {
        delegate?.get()?.didSpeakCue(cue, index)
    }

    override fun onCues(cues: Array<Cue>) {
        delegate?.get()?.onCues(cues)
    }

    override fun onPushCues(cues: Array<Cue>) {
        delegate?.get()?.onPushCues(cues)
    }

    override fun onUpdateCues(cues: Array<Cue>) {
        delegate?.get()?.onUpdateCues(cues)
    }

    /**
     * Repeated values are ignored. With no player yet, only the flag is stored, and the next
     * player picks it up.
     */
    override fun onReceivePlaying(playing: Boolean) {
        if (playing == this.playing) return
        this.playing = playing
        if (playing) {
            liveTrackPlayer?.play()
        } else {
            liveTrackPlayer?.pause()
        }
        delegate?.get()?.onPlaying(playing)
    }

    override fun onReceiveTime(time: Double) {
        this.time = time
        liveTrackPlayer?.setTime(time)
        delegate?.get()?.onTime(time)
    }

    /**
     * A sync moves the player but leaves the stored time unchanged.
     */
    override fun onReceiveSync(time: Double) {
        liveTrackPlayer?.sync(time)
        delegate?.get()?.onTime(time)
    }

    override fun onReceiveInfo(info: Info) {
        delegate?.get()?.onInfo(info)
    }

    /**
     * A new preferred track is chosen only when the current one is absent from the new list.
     */
    override fun onReceiveTracks(tracks: Array<Track>) {
        this.tracks = tracks
        delegate?.get()?.onTracks(tracks)

        // The current track is kept while it is offered.
        if (tracks.none { it.id == track?.id }) getPreferredTrack(tracks)?.let { selectTrack(it) }

        // These are captured by the callbacks, which may finish in any order, so voices are
        // concatenated in arrival order. With three tracks, onVoices fires after the third lookup,
        // and tracks sharing a language contribute duplicate voices. With no tracks, onVoices is
        // never called.
        var voices: List<Voice> = emptyList()
        var resolvedCount = 0

        // The delegate gets the voices once every track's voices are resolved
        for (index in tracks.indices) {
            getVoices(tracks[index].language) { trackVoices ->
                voices = voices + trackVoices
                resolvedCount++
                if (resolvedCount == tracks.size) {
                    delegate?.get()?.onVoices(voices.toTypedArray())
                }
            }
        }
    }


    /**
     * Time reported by the player is passed straight to the delegate.
     */
    override fun onTime(time: Double) {
        delegate?.get()?.onTime(time)
    }

}
