/*
 * Exposes playback control to React Native and speaks subtitle cues with the Google text-to-speech
 * engine. The constructor binds to BackgroundPlayer. When the connection arrives, the service
 * instance is stored and given this module's CuePlayer, which turns each due cue into speech. The
 * React methods return early until that binding is in place, then forward to the service.
 */
package app.subreader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Player extends ReactContextBaseJavaModule {
  protected BackgroundPlayer player;
  protected Boolean mBound = false;
  /**
   * The third argument selects the speech engine by its package name.
   */
  private TextToSpeech tts = new TextToSpeech(getReactApplicationContext(), new TextToSpeech.OnInitListener() {
    @Override
    public void onInit(int status) {
      Log.v(getName(), "TTS Ready");
    }
  }, "com.google.android.tts");
  private static final Locale[] availableLocales = new Locale[] {
    new Locale("da", "DK"),
    new Locale("en", "US"),
    new Locale("en", "GB"),
    new Locale("sv", "SE"),
    new Locale("no", "NO"),
    new Locale("fr", "FR"),
    new Locale("pl", "PL"),
    new Locale("nl", "NL"),
    new Locale("de", "DE"),
    new Locale("is", "IS")
  };
  protected Voice voice = new Voice(Locale.US, "default-voice", "Default", "en");
  private CuePlayer cuePlayer = new CuePlayer() {
    public void play(final Subtitle.Cue cue) {
      // Hyphens and en dashes are removed before speaking, while the unchanged text serves as the
      // utterance id.
      String text = cue.text.replaceAll("-", "").replaceAll("–", "");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // QUEUE_FLUSH drops any utterance still playing; API 21 and later take a Bundle, and older
        // versions take a parameter map.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle.EMPTY, cue.text);
      } else {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, cue.text);
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
      }
    }

    public void stop() {
      tts.stop();
    }

    // While speech is in progress, the service's tick leaves the due cue unplayed and retries it.
    public boolean available() {
      return !tts.isSpeaking();
    }
  };
  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      Log.v(getName(), "onServiceConnected: " + className);
      BackgroundPlayer.LocalBinder binder = (BackgroundPlayer.LocalBinder) service;
      player = binder.getService();
      // The service gets this CuePlayer only here, so cues are spoken only after binding
      // completes.
      player.setCuePlayer(cuePlayer);
      mBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      Log.v(getName(), "onServiceDisconnected: " + className);
      // player keeps its last value, but the guarded methods stop forwarding.
      mBound = false;
    }
  };

  public Player(ReactApplicationContext reactContext) {
    super(reactContext);
    Intent playerServiceIntent = new Intent(reactContext, BackgroundPlayer.class);
    reactContext.bindService(playerServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
  }

  public void setVoice(Voice voice) {
    this.voice = voice;
    this.tts.setLanguage(voice.locale);
  }

  public List<Voice> getAvailableVoices() {
    List<Voice> voices = new ArrayList<>();
    for (Locale locale: availableLocales) {
      int result = this.tts.isLanguageAvailable(locale);
      // Any other result, such as the language or the country being available, counts as usable;
      // da_DK becomes a Voice built from the locale, its string form da_DK, its display language
      // and da.
      if (result != TextToSpeech.LANG_NOT_SUPPORTED && result != TextToSpeech.LANG_MISSING_DATA) {
        voices.add(new Voice(locale, locale.toString(), locale.getDisplayLanguage(), locale.getLanguage()));
      }
    }
    return voices;
  }

  /**
   * Stops current speech and mutes the service, so cues reached while the runnable runs on the
   * caller's thread are marked played but not spoken, then unmutes. player must already be set by
   * the binding.
   */
  protected void runMuted(Runnable runnable) {
    tts.stop();
    player.mute();
    runnable.run();
    player.unmute();
  }

  public void setSpeechRate(float rate) {
    tts.setSpeechRate(rate);
  }

  @ReactMethod
  public void play() {
    if (!mBound) return;
    Log.v(getName(), "Playing");
    player.play();
  }

  /**
   * Calls player directly, so the binding must already be in place.
   */
  public void setCues(Subtitle.Cue[] cues) {
    player.setCues(cues);
  }

  @ReactMethod
  public void pause() {
    if (!mBound) return;
    Log.v(getName(), "Pausing");
    player.pause();
  }

  @ReactMethod
  public void stop() {
    if (!mBound) return;
    Log.v(getName(), "Stopping");
    player.stop();
  }

  @ReactMethod
  public void setTime(double time) {
    if (!mBound) return;
    player.setTime(time);
  }

  @ReactMethod
  public void setPlaying(boolean playing) {
    if (!mBound) return;
    if (playing) {
      player.play();
    } else {
      player.pause();
    }
  }

  @ReactMethod
  public void reset() {
    if (!mBound) return;
    player.reset();
    Log.v(getName(), "Resetting");
  }

  @Override
  public String getName() {
    return "Player";
  }
}
