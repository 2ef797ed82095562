package app.subreader.kotlin.LiveTrackPlayers

import app.subreader.kotlin.Cue

/**
 * Speaks for LiveSubtitlePlayerService: speak calls onDone or onError when the cue ends.
 */
interface LiveSubtitlePlayerServiceDelegate {
    fun speak(cue: Cue, index: Int, onDone: () -> Unit, onError: () -> Unit)
    fun prepareSpeech(cue: Cue)
}
