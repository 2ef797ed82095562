package app.subreader.kotlin.LiveTrackPlayers

/**
 * Where a cached speech audio entry stands: loading, loaded or failed.
 */
interface SpeechAudioStatus
