/*
 * Callbacks from a stream player. They report the chosen track and voice, each spoken cue with its
 * index, and the speech rate, along with the stream's time, play state, info, tracks, voices and
 * cues.
 */
package app.subreader.kotlin

import app.subreader.kotlin.LiveTrackPlayers.Voice

interface StreamPlayerDelegate {
  fun didSelectTrack(track: Track)
  fun didSelectVoice(voice: Voice)
  fun didSpeakCue(cue: Cue, index: Int)
  fun didSetSpeechRate(speechRate: Float)
  fun onTime(time: Double)
  fun onPlaying(playing: Boolean)
  fun onInfo(info: Info)
  fun onTracks(tracks: Array<Track>)
  fun onVoices(voices: Array<Voice>)
  fun onCues(cues: Array<Cue>)
  fun onPushCues(cues: Array<Cue>)
  fun onUpdateCues(cues: Array<Cue>)
}
