package app.subreader.kotlin.LiveTrackPlayers

/**
 * Where a voice's speech comes from: the device's engine or the remote service.
 */
interface VoiceSource
