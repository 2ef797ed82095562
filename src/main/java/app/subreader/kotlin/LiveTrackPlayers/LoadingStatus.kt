/*
 * A SpeechAudioStatus variant with no data; the Unit field exists only because a data class needs
 * one.
 */
package app.subreader.kotlin.LiveTrackPlayers

data class LoadingStatus(val dummy: Unit=Unit): SpeechAudioStatus
