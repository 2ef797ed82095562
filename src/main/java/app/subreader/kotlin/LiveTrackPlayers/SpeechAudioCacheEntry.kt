/*
 * A record keyed by language code, name, text and speech rate, where only the status can change.
 */
package app.subreader.kotlin.LiveTrackPlayers

data class SpeechAudioCacheEntry(
    val languageCode: String,
    val name: String,
    val text: String,
    var status: SpeechAudioStatus,
    val speechRate: Float,
)
