package app.subreader.kotlin

import app.subreader.kotlin.LiveSubtitles.LiveSubtitle
import com.facebook.react.bridge.ReadableMap

/**
 * What a track carries; subtitles are the only kind.
 */
interface TrackContent

class Subtitle(val cues: Array<Cue>)

class SubtitleTrack(val subtitle: Subtitle) : TrackContent

data class Track(val id: String, val language: String, val track: TrackContent)

/**
 * Null without id or language.
 */
fun makeTrack(data: ReadableMap): Track? {
  val id = data.getString("id") ?: return null
  val language = data.getString("language") ?: return null
  return Track(id, language, SubtitleTrack(Subtitle(arrayOf())))
}

/**
 * What a live track follows as the stream goes on.
 */
interface LiveTrackContent

class LiveSubtitleTrack(val liveSubtitle: LiveSubtitle) : LiveTrackContent

class LiveTrack(val id: String, val language: String, val track: LiveTrackContent)
