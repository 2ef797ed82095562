/*
 * Pairs a language string with a VoiceSource such as LocalVoiceSource or RemoteVoiceSource.
 */
package app.subreader.kotlin.LiveTrackPlayers

data class Voice(
    val language: String,
    val source: VoiceSource
)
