/*
 * Declares playback controls (play, pause, seek, sync, stop) plus a weakly held track delegate.
 */
package app.subreader.kotlin.LiveTrackPlayers

import java.lang.ref.WeakReference

interface LiveTrackPlayer {
    var trackDelegate: WeakReference<LiveTrackPlayerDelegate>?

    fun play()
    fun pause()
    fun setTime(time: Double)
    fun sync(time: Double)
    fun stop()
}
