/*
 * Receives cue arrays from a live subtitle through three separate callbacks.
 */
package app.subreader.kotlin.LiveSubtitles

import app.subreader.kotlin.Cue

interface LiveSubtitleDelegate {
    fun onCues(cues: Array<Cue>)
    fun onPushCues(cues: Array<Cue>)
    fun onUpdateCues(cues: Array<Cue>)
}
