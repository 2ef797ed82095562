/*
 * Failed speech-audio status that carries no data; the Unit field exists because a data class
 * needs a constructor property.
 */
package app.subreader.kotlin.LiveTrackPlayers

data class FailedStatus(val dummy: Unit = Unit) : SpeechAudioStatus
