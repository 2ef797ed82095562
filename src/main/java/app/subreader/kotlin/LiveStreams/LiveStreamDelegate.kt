/*
 * Callbacks through which a live stream reports its playing state, time, sync, info and tracks.
 */
package app.subreader.kotlin.LiveStreams

import app.subreader.kotlin.Info
import app.subreader.kotlin.Track

interface LiveStreamDelegate {
    fun onReceivePlaying(playing: Boolean)
    fun onReceiveTime(time: Double)
    fun onReceiveSync(time: Double)
    fun onReceiveInfo(info: Info)
    fun onReceiveTracks(tracks: Array<Track>)
}
