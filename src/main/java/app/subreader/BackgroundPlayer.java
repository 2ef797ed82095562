/*
 * Runs as a bound Android service that keeps a wall-clock playback position and hands due subtitle
 * cues to an installed CuePlayer. A thread ticks every 100 ms and picks the cue whose time window
 * holds that position. Cue times are compared with elapsed milliseconds, and lastPlayed tracks the
 * last cue handed over so that each cue plays once per pass. play and stop also raise and remove a
 * foreground notification.
 */
package app.subreader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class BackgroundPlayer extends Service {
  private boolean playing = false, muted = false;
  private Thread loop;
  private double time = 0, timeStarted = 0;
  private int lastPlayed = -1;
  private Subtitle.Cue[] cues = new Subtitle.Cue[] {};
  private CuePlayer cuePlayer = new CuePlayer() {
    public void play(Subtitle.Cue cue) {
    }

    public void stop() {
    }
  };
  private final IBinder mBinder = new LocalBinder();

  @Override
  public void onCreate() {
    Log.v(getName(), "onCreate");
  }

  @Override
  public void onDestroy() {
    Log.v(getName(), "onDestroy");
    reset();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  public class LocalBinder extends Binder {
    BackgroundPlayer getService() {
      return BackgroundPlayer.this;
    }
  }

  /**
   * Example: cues at 0–2000 and 3000–5000, lastPlayed 0 and elapsed 3500 start the scan at index
   * 1, which matches and plays. If the player is busy, lastPlayed stays unchanged and the cue is
   * retried on a later tick while still in its window.
   */
  public synchronized void tick() {
    final double now = System.currentTimeMillis();
    double elapsed = now - this.timeStarted;
    int cueIndex = 0;
    // Already handled cues are skipped only while the clock is at or past the last played cue's
    // start; after a seek back the scan restarts at 0.
    if (cues.length > lastPlayed && lastPlayed >= 0 && elapsed >= cues[lastPlayed].timeIn) cueIndex = lastPlayed + 1;
    for (int i = cueIndex; i < cues.length; i++) {
      Subtitle.Cue cue = cues[i];
      if (elapsed < cue.timeIn) break;
      if (cue.timeIn <= elapsed && elapsed <= cue.timeOut && lastPlayed != i) {
        if (cuePlayer.available()) {
          if (!muted) cuePlayer.play(cue);
          // Recorded even when muted, so a silenced cue is not spoken after unmute.
          lastPlayed = i;
        }
        break;
      }
    }
    this.time = elapsed;
  }

  public void setCuePlayer(CuePlayer cuePlayer) {
    this.cuePlayer = cuePlayer;
  }

  public synchronized void setCues(Subtitle.Cue[] cues) {
    this.cues = cues;
    this.lastPlayed = -1;
  }

  public synchronized void setTime(double time) {
    this.time = time;
    // Backdating the start makes the next tick's elapsed equal time; for example, time 2500 gives
    // elapsed 2500.
    this.timeStarted = System.currentTimeMillis() - time;
    // Seeking to or before the last played cue's start cuts off speech and clears lastPlayed, so
    // that cue can play again.
    if (lastPlayed >= 0 && time <= cues[lastPlayed].timeIn) {
      cuePlayer.stop();
      lastPlayed = -1;
    }
  }

  public void showNotification() {
    String channelId = Build.PRODUCT;
    // Android O and later need a notification channel, and startForeground with id 1 keeps the
    // service in the foreground while playing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId, "SubReader", NotificationManager.IMPORTANCE_LOW);
      channel.setLightColor(Color.WHITE);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(channel);
      Notification notification = new Notification.Builder(this, channelId)
        .setContentTitle("SubReader")
        .setContentText("SubReader aktiveret")
        .setSmallIcon(R.drawable.ic_stat_subreader)
        .build();
      startForeground(1, notification);
    } else {
      Notification notification = new Notification.Builder(this)
        .setContentTitle("SubReader")
        .setContentText("SubReader aktiveret")
        .setSmallIcon(R.drawable.ic_stat_subreader)
        .build();
      startForeground(1, notification);
    }
  }

  public void hideNotification() {
    stopForeground(true);
  }

  public void play() {
    if (this.playing) return;
    this.playing = true;
    // Resumes from the position left by the last tick or setTime.
    this.timeStarted = System.currentTimeMillis() - this.time;
    showNotification();
    this.loop = new Thread(new Runnable() {
        @Override
        public void run() {
          while (!Thread.interrupted()) {
            tick();
            try {
              Thread.sleep(100);
            } catch (InterruptedException ie) {
              // sleep clears the interrupt flag when it throws, so the flag is set again to end
              // the while loop.
              Thread.currentThread().interrupt();
            }
          }
        }
    });
    this.loop.start();
  }

  public void pause() {
    if (!this.playing) return;
    this.playing = false;
    this.loop.interrupt();
  }

  public void mute() {
    this.muted = true;
  }

  public void unmute() {
    this.muted = false;
  }

  /**
   * Speech stops and the loop ends before the clock returns to 0, which also clears lastPlayed for
   * a cue starting at or after 0.
   */
  public void stop() {
    cuePlayer.stop();
    pause();
    setTime(0);
    hideNotification();
  }

  public synchronized void reset() {
    stop();
    this.playing = false;
    this.cues = new Subtitle.Cue[] {};
    this.time = 0;
    this.lastPlayed = -1;
  }

  public String getName() {
    return "BackgroundPlayer";
  }
}
