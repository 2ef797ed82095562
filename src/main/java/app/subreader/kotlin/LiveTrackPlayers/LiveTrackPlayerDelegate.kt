/*
 * Receives the time that a live track player reports.
 */
package app.subreader.kotlin.LiveTrackPlayers

interface LiveTrackPlayerDelegate {
    fun onTime(time: Double)
}
