package app.subreader.kotlin.LiveSubtitles

import java.lang.ref.WeakReference

/**
 * A track's subtitle that delivers its cues to the delegate once loaded.
 */
interface LiveSubtitle {
    var delegate: WeakReference<LiveSubtitleDelegate?>?

    fun load()

    /**
     * The track is left; nothing more is delivered.
     */
    fun stop() {}
}
