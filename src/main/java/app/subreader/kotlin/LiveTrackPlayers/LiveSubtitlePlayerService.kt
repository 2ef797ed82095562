/*
 * Runs as an Android foreground service that plays a timed array of cues against the wall clock.
 * It asks a delegate to speak each cue when its time window is reached and to prepare upcoming
 * cues ahead of time. play() starts a thread that calls tick() every 100 ms. tick() takes the
 * current position from timeStarted, walks the cues after lastPlayed, and reports each change of
 * whole second to trackDelegate. tick and every cue or seek method lock on the service instance,
 * so they never interleave over the shared time, cue array and progress indexes. startService
 * acquires a partial wake lock before starting the service, and stopService releases it.
 */
package app.subreader.kotlin.LiveTrackPlayers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.subreader.R
import app.subreader.kotlin.Cue

import java.lang.ref.WeakReference

import kotlin.math.floor

class LiveSubtitlePlayerService: Service() {
    /**
     * Held weakly so the service does not keep the listener alive; tick sends it the playback
     * time.
     */
    var trackDelegate: WeakReference<LiveTrackPlayerDelegate>? = null
    var delegate: WeakReference<LiveSubtitlePlayerServiceDelegate>? = null

    /**
     * Playback position in milliseconds; timeStarted is the clock reading at which position zero
     * would have been, so the position is the clock minus timeStarted.
     */
    private var _time: Double = 0.0
    private var timeStarted: Double = 0.0
    private var loop: Thread? = null
    private var playing = false
    /**
     * Set when a speak request goes out and cleared by either of its callbacks, so at most one cue
     * is spoken at a time.
     */
    private var isSpeaking = false
    private var _cues: Array<Cue> = arrayOf()
    private var previousTime: Double = 0.9
    /**
     * Index of the last cue whose speech completed, and the highest index sent for preparation; -1
     * means none yet.
     */
    private var lastPlayed: Int = -1
    private var lastPrepared: Int = -1

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val tag = "app.SubReader.LiveSubtitlePlayerService"
        /**
         * Created on the first start and then reused by later starts.
         */
        var wakeLock: PowerManager.WakeLock? = null

        fun startService(context: Context) {
            if (wakeLock == null) {
                val wakeLockTag = when {
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.M &&
                            Build.MANUFACTURER == "Huawei" -> "AudioMix"
                    else -> "WakeLock"
                }
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$tag:$wakeLockTag")
            }
            wakeLock?.acquire()
            // A service started this way must call startForeground soon after, which
            // onStartCommand does.
            ContextCompat.startForegroundService(context,
                Intent(context, LiveSubtitlePlayerService::class.java))
        }

        fun stopService(context: Context) {
            wakeLock?.release()
            context.stopService(Intent(context, LiveSubtitlePlayerService::class.java))
        }

        /**
         * Preparation window counted from lastPlayed: with lastPlayed 4, indexes 5 through 23 may
         * be prepared.
         */
        const val CUES_TO_PREPARE: Int = 20
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // From Android O a notification needs a channel, so the channel is created first.
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(Build.PRODUCT, "SubReader")
            } else {
                Build.PRODUCT
            }

        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("SubReader")
            .setContentText("SubReader aktiveret")
            .setSmallIcon(R.drawable.ic_stat_subreader)
            .build()
        startForeground(1, notification)
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        val channel = NotificationChannel(channelId,
            channelName, NotificationManager.IMPORTANCE_LOW)
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        return channelId
    }

    /**
     * A cue with a null timeOut never ends. Example: at 12000 ms with lastPlayed 2, cue 3 (in
     * 11000, out 14000) is spoken if nothing else is speaking.
     */
    @Synchronized private fun tick() {
        _time = System.currentTimeMillis().toDouble() - timeStarted
        for(i in lastPlayed+1 until _cues.size) {
            val cue = _cues[i]
            // Ended cues are skipped without being marked played, so a cue that passes while
            // another is speaking is dropped.
            if ((cue.timeOut ?: Double.POSITIVE_INFINITY) <= _time) continue

            if (cue.timeIn <= _time &&
                _time < (cue.timeOut ?: Double.POSITIVE_INFINITY) &&
                lastPlayed != i && !isSpeaking) {
                isSpeaking = true
                // The completion callback advances lastPlayed, and the other callback only clears
                // isSpeaking. In that case the cue is tried again on a later tick while it is
                // still in its window.
                delegate?.get()?.speak(cue, i, {
                    synchronized(this) {
                        // Cues replaced meanwhile keep the progress that they reset.
                        if (_cues.getOrNull(i)?.id == cue.id) lastPlayed = i
                        isSpeaking = false
                    }
                }, {isSpeaking = false})
            }
            else if (lastPrepared < i && i < lastPlayed + CUES_TO_PREPARE) {
                delegate?.get()?.prepareSpeech(cue)
                lastPrepared = i
            }
            // Stop at the first cue that is neither due nor within the preparation window
            else break
        }
        // Reports only when the whole second changes: with previousTime 1999 and a position of
        // 2050, floor gives 1 and 2, so onTime fires.
        if (floor(_time / 1000.0) != floor(previousTime / 1000.0)) {
            previousTime = _time
            trackDelegate?.get()?.onTime(_time)
        }
    }

	fun play() {
        if (playing) {
            return
        }
        playing = true
        // Back-dates the start so playback resumes from the kept position: at _time 30000 and
        // clock 1000000, timeStarted becomes 970000.
        timeStarted = System.currentTimeMillis().toDouble() - _time

        val newLoop = Thread {
            while (!Thread.interrupted()) {
                tick()
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    // Catching the exception clears the interrupt flag, so it is set again for the
                    // loop condition to see.
                    Thread.currentThread().interrupt()
                }
            }
        }
        newLoop.start()
        this.loop = newLoop
    }

	/**
	 * _time keeps its last tick value, so the next play() resumes from there.
	 */
	fun pause() {
        if (!playing) {
            return
        }
        playing = false
        loop?.interrupt()
    }

	/**
	 * Seeking resets progress. The next tick walks from index 0, skips cues that have ended and
	 * re-prepares the rest.
	 */
	@Synchronized fun setTime(time: Double) {
        _time = time
        timeStarted = System.currentTimeMillis() - time
        isSpeaking = false
        lastPlayed = -1
        lastPrepared = -1
    }

	@Synchronized fun sync(time: Double) {
        val index = lastPlayed
        // Goes back to a full reset only when the new time is before the last played cue's start.
        // For example, with that cue starting at 20000, sync(15000) calls setTime. Otherwise only
        // the clock moves.
        if (index >= 0 && time < this._cues[index].timeIn) {
            setTime(time)
        } else {
            _time = time
            timeStarted = System.currentTimeMillis() - time
        }
    }

	/**
	 * Unlike pause, this runs even when not playing, and it does not reset the position.
	 */
	fun stop() {
        playing = false
        loop?.interrupt()
    }

	@Synchronized fun setCues(cues: Array<Cue>) {
        _cues = cues
        lastPlayed = -1
        lastPrepared = -1
    }

	@Synchronized fun pushCues(cues: Array<Cue>) {
        // Appends cues to a new array and keeps the progress indexes.
        _cues += cues
    }

	@Synchronized fun updateCues(cues: Array<Cue>) {
        // Each incoming cue replaces the existing cue with the same id; one without is skipped.
        cues.forEach{cue ->
            val index = _cues.indexOfFirst{it.id == cue.id}
            // Replacing in place keeps every index, so lastPlayed and lastPrepared stay valid.
            if (index >= 0) _cues[index] = cue
        }
    }
}
