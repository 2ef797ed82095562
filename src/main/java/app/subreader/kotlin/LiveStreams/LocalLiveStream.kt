/*
 * Adapts an event emitter to the LiveStream interface. load sends four requests through the
 * emitter (playing, info, time and tracks), and the setters below are where the answers come back
 * in and get forwarded to the delegate. Cue updates take a separate path: they go to the single
 * LocalLiveSubtitle made by liveTrackFor.
 */
package app.subreader.kotlin.LiveStreams

import app.subreader.kotlin.Cue
import app.subreader.kotlin.EventEmitter
import app.subreader.kotlin.Info
import app.subreader.kotlin.LiveSubtitleTrack
import app.subreader.kotlin.LiveSubtitles.LocalLiveSubtitle
import app.subreader.kotlin.LiveTrack
import app.subreader.kotlin.Track

import java.lang.ref.WeakReference

class LocalLiveStream(val eventEmitter: EventEmitter) : LiveStream {
    /**
     * The delegate is held weakly. Before it is set, or after it is collected, each setter below
     * silently does nothing.
     */
    override var delegate: WeakReference<LiveStreamDelegate?>? = null

    private var liveSubtitle: LocalLiveSubtitle? = null

    override fun load() {
        this.eventEmitter.sendEvent("request playing")
        this.eventEmitter.sendEvent("request info")
        this.eventEmitter.sendEvent("request time")
        this.eventEmitter.sendEvent("request tracks")
    }

    override fun liveTrackFor(track: Track): LiveTrack {
        val liveSubtitle = LocalLiveSubtitle(this.eventEmitter, track.id)
        // Only the subtitle from the latest liveTrackFor call is kept. setCues and pushCues go to
        // it when they name its track; before any call, or for another track, cues are dropped.
        this.liveSubtitle = liveSubtitle
        return (LiveTrack(track.id, track.language, LiveSubtitleTrack(liveSubtitle)))
    }

    fun setPlaying(playing: Boolean) {
        delegate?.get()?.onReceivePlaying(playing)
    }

    /**
     * Goes to onReceiveSync, while setTime goes to onReceiveTime. These are two distinct delegate
     * callbacks, not aliases.
     */
    fun sync(time: Double) {
        delegate?.get()?.onReceiveSync(time)
    }

    fun setTime(time: Double) {
        delegate?.get()?.onReceiveTime(time)
    }

    fun setInfo(info: Info) {
        delegate?.get()?.onReceiveInfo(info)
    }

    fun setTracks(tracks: Array<Track>) {
        delegate?.get()?.onReceiveTracks(tracks)
    }

    fun setCues(id: String, cues: Array<Cue>) {
        // The id check compares against the track id passed to the latest liveTrackFor.
        this.liveSubtitle?.takeIf { it.trackIdentifier == id }?.setCues(cues)
    }

    fun pushCues(id: String, cues: Array<Cue>) {
        this.liveSubtitle?.takeIf { it.trackIdentifier == id }?.pushCues(cues)
    }

}
