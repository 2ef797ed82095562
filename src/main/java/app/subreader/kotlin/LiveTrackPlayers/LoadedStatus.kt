/*
 * A SpeechAudioStatus variant that holds a single string value.
 */
package app.subreader.kotlin.LiveTrackPlayers

data class LoadedStatus(val data: String): SpeechAudioStatus
