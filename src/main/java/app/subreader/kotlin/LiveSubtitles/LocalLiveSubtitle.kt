/*
 * Local subtitle track: load asks for cues through the event emitter, and setCues or pushCues
 * later pass any cues received to the delegate, but only if it is still reachable.
 */
package app.subreader.kotlin.LiveSubtitles

import app.subreader.kotlin.Cue
import app.subreader.kotlin.EventEmitter

import java.lang.ref.WeakReference

class LocalLiveSubtitle(
    val eventEmitter: EventEmitter,
    val trackIdentifier: String
) : LiveSubtitle {

    override var delegate: WeakReference<LiveSubtitleDelegate?>? = null

    override fun load() {
        eventEmitter.sendEvent("request cues", trackIdentifier)
    }

    fun setCues(cues: Array<Cue>) {
        delegate?.get()?.onCues(cues)
    }

    fun pushCues(cues: Array<Cue>) {
        delegate?.get()?.onPushCues(cues)
    }
}
