/*
 * Receives each spoken cue with its index, and the subtitle's cue arrays through three callbacks.
 */
package app.subreader.kotlin.LiveTrackPlayers

import app.subreader.kotlin.Cue

interface LiveSubtitlePlayerDelegate {
    fun onSpeakCue(cue: Cue, index: Int)
    fun onCues(cues: Array<Cue>)
    fun onPushCues(cues: Array<Cue>)
    fun onUpdateCues(cues: Array<Cue>)
}
