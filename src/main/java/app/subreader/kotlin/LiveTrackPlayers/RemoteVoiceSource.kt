/*
 * A VoiceSource identified by a language code and a voice name.
 */
package app.subreader.kotlin.LiveTrackPlayers

data class RemoteVoiceSource(
    val languageCode: String,
    val name: String,
): VoiceSource
