package app.subreader.kotlin.LiveStreams

import app.subreader.kotlin.LiveTrack
import app.subreader.kotlin.Track
import java.lang.ref.WeakReference

/**
 * A stream that reports its state, info and tracks to the delegate once loaded.
 */
interface LiveStream {
    var delegate: WeakReference<LiveStreamDelegate?>?

    fun load()
    fun liveTrackFor(track: Track): LiveTrack

    /**
     * The stream is left; nothing more is delivered.
     */
    fun stop() {}
}
