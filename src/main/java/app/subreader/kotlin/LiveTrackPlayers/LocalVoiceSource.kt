/*
 * A VoiceSource wrapping one Android text-to-speech Voice.
 */
package app.subreader.kotlin.LiveTrackPlayers

data class LocalVoiceSource(val voice: android.speech.tts.Voice): VoiceSource
