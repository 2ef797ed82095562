/*
 * Holds a stream's description in public fields and converts it for React Native. toMap builds a
 * nested WritableMap with id, name, online, state and info. Its subtitles entry holds one map per
 * subtitle with only the language, leaving out the cues; getLanguages lists the same languages.
 */
package app.subreader;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A live stream as the stream service describes it: its subtitles hold only their languages
 * until one is fetched.
 */
public class Stream {
  public String id;
  public String name;
  public boolean online;
  public State state;
  public List<Subtitle> subtitles;
  public Info info;

  public static class State {
    public boolean playing;
    public double time;
  }

  public static class Info {
    public String title;
    public Image backdrop;
    public Image cover;

    public static class Image {
      public String uri;
    }

    /**
     * Both backdrop and cover must be set, since their uris are read without a null check.
     */
    public WritableMap toMap() {
      WritableMap data = new WritableNativeMap();
      data.putString("title", title);
      WritableMap backdropData = new WritableNativeMap();
      backdropData.putString("uri", backdrop.uri);
      data.putMap("backdrop", backdropData);
      WritableMap coverData = new WritableNativeMap();
      coverData.putString("uri", cover.uri);
      data.putMap("cover", coverData);
      return data;
    }
  }

  /**
   * Languages keep the subtitles' order, and duplicates are kept.
   */
  public List<String> getLanguages() {
    List<String> languages = new ArrayList<>();
    for (Subtitle subtitle : subtitles) {
      languages.add(subtitle.language);
    }
    return languages;
  }

  /**
   * state, info and subtitles must all be set before this is called; state.time goes in as a
   * double.
   */
  public WritableMap toMap() {
    WritableMap data = new WritableNativeMap();
    data.putString("id", id);
    data.putString("name", name);
    data.putBoolean("online", online);
    WritableMap stateData = new WritableNativeMap();
    stateData.putBoolean("playing", state.playing);
    stateData.putDouble("time", state.time);
    data.putMap("state", stateData);
    data.putMap("info", info.toMap());
    WritableArray subtitlesData = new WritableNativeArray();
    for (Subtitle subtitle : subtitles) {
      WritableMap subtitleData = new WritableNativeMap();
      subtitleData.putString("language", subtitle.language);
      subtitlesData.pushMap(subtitleData);
    }
    data.putArray("subtitles", subtitlesData);
    return data;
  }
}
