/*
 * Bridges a React Native JavaScript layer to a StreamPlayer. load first gets an access token, then
 * builds a local or remote live stream and wraps it in a new StreamPlayer that reports back to
 * this object as its delegate. The JavaScript setters for info, tracks, cues, time and playback go
 * only to the local stream, so they do nothing until a "local" load has finished or after reset.
 * Track, voice and speech-rate selection go to the player. The delegate callbacks turn tracks,
 * voices, cues and info into bridge maps and arrays and send them as named device events through
 * sendEvent.
 */
package app.subreader.kotlin

import android.util.Log
import app.subreader.kotlin.LiveStreams.LiveStream
import app.subreader.kotlin.LiveStreams.LocalLiveStream
import app.subreader.kotlin.LiveStreams.RemoteLiveStream
import app.subreader.kotlin.LiveTrackPlayers.LocalVoiceSource
import app.subreader.kotlin.LiveTrackPlayers.RemoteVoiceSource
import app.subreader.kotlin.LiveTrackPlayers.Voice

import com.android.volley.Response
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.lang.ref.WeakReference

class RNStreamPlayer(var context: ReactApplicationContext) : ReactContextBaseJavaModule(context), EventEmitter, StreamPlayerDelegate {
  /**
   * Replaced on each successful load and cleared by reset; while it is null the selection methods
   * do nothing.
   */
  var streamPlayer: StreamPlayer? = null
  /**
   * Set only by a "local" load and cleared by reset; every data setter below goes through it and
   * does nothing while it is null.
   */
  var localLiveStream: LocalLiveStream? = null

  /**
   * Sends the event through the device event emitter of the React context; the callbacks below
   * pass bridge maps, arrays, numbers or booleans as data.
   */
  override fun sendEvent(eventName: String, data: Any?) {
    this.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, data)
  }

  @ReactMethod
  fun load(config: ReadableMap) {
    // A missing type or token ends the call silently, with no event and no log.
    val type = config.getString("type") ?: return
    val accessToken = config.getString("accessToken") ?: return
    val refreshToken = config.getString("refreshToken") ?: return
    val authentication = Authentication(context, accessToken, refreshToken)

    // The stream and player are built only in the success listener, once a token is in hand; `it`
    // is that token, which only a remote stream uses. Setup is therefore asynchronous, and calls
    // made before it finishes reach a null player or stream.
    authentication.getActiveAccessToken(Response.Listener<String> {
      val stream: LiveStream = when (type) {
        "local" -> {
          val localLiveStream = LocalLiveStream(this@RNStreamPlayer)
          // Also stored in the field so the JavaScript setters can reach this stream directly.
          this@RNStreamPlayer.localLiveStream = localLiveStream
          localLiveStream
        }
        "remote" -> {
          // Without an "options" map or "streamId" nothing is loaded, as with a missing key above.
          val streamId = config.getMap("options")?.getString("streamId") ?: return@Listener
          RemoteLiveStream(this.context, it, streamId)
        }
        else -> { Log.e(name, "config.type has to be either \"local\" or \"remote\""); return@Listener }
      }
      // A player loaded before stops first.
      this.streamPlayer?.stop()
      val streamPlayer = StreamPlayer(context, stream, authentication)
      // The player holds this module only weakly, so it does not keep the module alive; every
      // delegate callback below arrives through this reference.
      streamPlayer.delegate = WeakReference(this)
      this.streamPlayer = streamPlayer
    }, Response.ErrorListener {
      // errors are ignored
    })
  }

  @ReactMethod
  fun reset() {
    // Stops the player, then drops both references, so later calls do nothing until the next load.
    streamPlayer?.stop()
    streamPlayer = null
    localLiveStream = null
  }

  @ReactMethod
  fun setInfo(infoData: ReadableMap) {
    // makeInfo may reject the map and return null; in that case nothing is forwarded.
    val info = makeInfo(infoData)
    if (info != null) {
      localLiveStream?.setInfo(info)
    }
  }

  @ReactMethod
  fun setTracks(tracksData: ReadableArray) {
    // Entries that are not maps, or that makeTrack rejects, are skipped. For example, three
    // entries with one invalid give two tracks. The list is built even when no local stream
    // exists.
    val tracks: MutableList<Track> = mutableListOf()
    for (i in 0 until tracksData.size()) {
      val trackData = tracksData.getMap(i) ?: continue
      val track = makeTrack(trackData)
      if (track != null) {
        tracks.add(track)
      }
    }
    localLiveStream?.setTracks(tracks.toTypedArray())
  }

  @ReactMethod
  fun setTime(time: Double) {
    localLiveStream?.setTime(time)
  }

  @ReactMethod
  fun sync(time: Double) {
    localLiveStream?.sync(time)
  }

  @ReactMethod
  fun setPlaying(playing: Boolean) {
    localLiveStream?.setPlaying(playing)
  }

  @ReactMethod
  fun setCues(id: String, cuesData: ReadableArray) {
    // Filtered the same way as setTracks, and the result is handed to the local stream's setCues
    // under the given id.
    val cues: MutableList<Cue> = mutableListOf()
    for (i in 0 until cuesData.size()) {
      val cueData = cuesData.getMap(i) ?: continue
      val cue = makeCue(cueData)
      if (cue != null) {
        cues.add(cue)
      }
    }
    localLiveStream?.setCues(id, cues.toTypedArray())
  }

  @ReactMethod
  fun pushCues(id: String, cuesData: ReadableArray) {
    // Filtered exactly like setCues, but handed to the local stream's pushCues instead.
    val cues: MutableList<Cue> = mutableListOf()
    for (i in 0 until cuesData.size()) {
      val cueData = cuesData.getMap(i) ?: continue
      val cue = makeCue(cueData)
      if (cue != null) {
        cues.add(cue)
      }
    }
    localLiveStream?.pushCues(id, cues.toTypedArray())
  }

  @ReactMethod
  fun selectTrack(id: String) {
    streamPlayer?.selectTrack(id)
  }

  @ReactMethod
  fun selectVoice(voiceData: ReadableMap) {
    // All three keys are required; a missing one ends the call silently.
    val type = voiceData.getString("type") ?: return
    val language = voiceData.getString("language") ?: return
    val name = voiceData.getString("name") ?: return
    // A type other than "local" or "remote" matches no branch and is ignored.
    when (type) {
      "local" -> {
        // Asks the player for the voices of the language through a callback, then selects the
        // first one whose local voice name matches; if none matches, nothing is selected.
        streamPlayer?.getVoices(language, callback = {
          for (voice in it) {
            val source = voice.source
            if (source is LocalVoiceSource) {
              if (source.voice.name == name) {
                streamPlayer?.selectVoice(voice)
                break
              }
            }
          }
        })
      }
      "remote" -> {
        // A remote voice also needs a locale, and it is built directly from the given values
        // without checking it against any voice list.
        val locale = voiceData.getString("locale") ?: return
        val voice = Voice(language, RemoteVoiceSource(locale, name))
        streamPlayer?.selectVoice(voice)
      }
    }
  }

  @ReactMethod
  fun setSpeechRate(speechRate: Float) {
    streamPlayer?.setSpeechRate(speechRate)
  }

  override fun didSelectTrack(track: Track) {
    val data = WritableNativeMap()
    data.putString("id", track.id)
    data.putString("language", track.language)
    // The "type" key is set only for subtitle tracks; other tracks send only id and language.
    if (track.track is SubtitleTrack) {
      data.putString("type", "subtitle")
    }
    sendEvent("select track", data)
  }

  override fun didSelectVoice(voice: Voice) {
    // For a local voice the id is the voice name. For a remote voice the id joins the language
    // code and name, for example "en-US:voiceA". Any other kind of source sends no event.
    when (val source = voice.source) {
      is LocalVoiceSource -> {
        val data = WritableNativeMap()
        data.putString("type", "local")
        data.putString("name", source.voice.name)
        data.putString("id", source.voice.name)
        // Here the language comes from the voice's locale, while onVoices takes it from
        // voice.language.
        data.putString("language", source.voice.locale.language)
        data.putString("locale", source.voice.locale.toLanguageTag())
        sendEvent("select voice", data)
      }
      is RemoteVoiceSource -> {
        val data = WritableNativeMap()
        data.putString("type", "remote")
        data.putString("id", "${source.languageCode}:${source.name}")
        data.putString("name", source.name)
        data.putString("language", voice.language)
        data.putString("locale", source.languageCode)
        sendEvent("select voice", data)
      }
    }
  }

  override fun didSpeakCue(cue: Cue, index: Int) {
    val cueData = WritableNativeMap()
    // The cue text goes under the "title" key here, while the cue arrays below use "text".
    cueData.putString("title", cue.text)
    cueData.putDouble("timeIn", cue.timeIn)
    // When timeOut is null the key is left out rather than set to null.
    if (cue.timeOut != null) {
      cueData.putDouble("timeOut", cue.timeOut)
    }
    val data = WritableNativeMap()
    data.putMap("cue", cueData)
    data.putInt("index", index)
    sendEvent("speak cue", data)
  }

  override fun didSetSpeechRate(speechRate: Float) {
    // The rate is sent as a bare number, not wrapped in a map.
    sendEvent("set speech rate", speechRate)
  }

  override fun onTime(time: Double) {
    sendEvent("time", time)
  }

  override fun onPlaying(playing: Boolean) {
    sendEvent("playing", playing)
  }

  override fun onInfo(info: Info) {
    val data = WritableNativeMap()
    data.putString("title", info.title)
    // Duration, cover and backdrop are each left out when absent; cover and backdrop are sent as
    // maps holding only their uri.
    if (info.duration != null) {
      data.putDouble("duration", info.duration)
    }
    if (info.cover != null) {
      val cover = WritableNativeMap()
      cover.putString("uri", info.cover.uri)
      data.putMap("cover", cover)
    }
    if (info.backdrop != null) {
      val backdrop = WritableNativeMap()
      backdrop.putString("uri", info.backdrop.uri)
      data.putMap("backdrop", backdrop)
    }
    sendEvent("info", data)
  }

  override fun onTracks(tracks: Array<Track>) {
    val data = WritableNativeArray()
    for (track in tracks) {
      val trackData = WritableNativeMap()
      trackData.putString("id", track.id)
      trackData.putString("language", track.language)
      if (track.track is SubtitleTrack) {
        trackData.putString("type", "subtitle")
      }
      data.pushMap(trackData)
    }
    sendEvent("tracks", data)
  }

  override fun onVoices(voices: Array<Voice>) {
    // Each voice becomes one entry, in order, with the same fields that didSelectVoice sends.
    val voicesData = voices.map {
      when (val source = it.source) {
        is LocalVoiceSource -> {
          val data = WritableNativeMap()
          data.putString("type", "local")
          data.putString("name", source.voice.name)
          data.putString("id", source.voice.name)
          data.putString("language", it.language)
          data.putString("locale", source.voice.locale.toLanguageTag())
          data
        }
        is RemoteVoiceSource -> {
          val data = WritableNativeMap()
          data.putString("type", "remote")
          data.putString("id", "${source.languageCode}:${source.name}")
          data.putString("name", source.name)
          data.putString("language", it.language)
          data.putString("locale", source.languageCode)
          data
        }
        else -> null
      }
    }
    val data = WritableNativeArray()
    for (voiceData in voicesData) {
      data.pushMap(voiceData)
    }
    sendEvent("voices", data)
  }

  /**
   * onCues, onPushCues and onUpdateCues build identical cue entries and differ only in the event
   * name they send.
   */
  override fun onCues(cues: Array<Cue>) {
    val data = WritableNativeArray()
    for (cue in cues) {
      val cueData = WritableNativeMap()
      cueData.putString("id", cue.id)
      cueData.putString("text", cue.text)
      cueData.putDouble("timeIn", cue.timeIn)
      if (cue.timeOut != null) {
        cueData.putDouble("timeOut", cue.timeOut)
      }
      data.pushMap(cueData)
    }
    sendEvent("cues", data)
  }

  override fun onPushCues(cues: Array<Cue>) {
    val data = WritableNativeArray()
    for (cue in cues) {
      val cueData = WritableNativeMap()
      cueData.putString("id", cue.id)
      cueData.putString("text", cue.text)
      cueData.putDouble("timeIn", cue.timeIn)
      if (cue.timeOut != null) {
        cueData.putDouble("timeOut", cue.timeOut)
      }
      data.pushMap(cueData)
    }
    sendEvent("push cues", data)
  }

  override fun onUpdateCues(cues: Array<Cue>) {
    val data = WritableNativeArray()
    for (cue in cues) {
      val cueData = WritableNativeMap()
      cueData.putString("id", cue.id)
      cueData.putString("text", cue.text)
      cueData.putDouble("timeIn", cue.timeIn)
      if (cue.timeOut != null) {
        cueData.putDouble("timeOut", cue.timeOut)
      }
      data.pushMap(cueData)
    }
    sendEvent("update cues", data)
  }

  /**
   * The name JavaScript uses to find this module; load also uses it as its log tag.
   */
  override fun getName(): String {
    return "RNStreamPlayer"
  }
}
