/*
 * Wraps a socket.io client on the endpoint's /client namespace, authenticated by a token query
 * parameter over websocket only. Each on* method registers a listener that parses one server
 * event's JSON payload into a model object or list and passes it to an AsyncListener. Any JSON
 * error goes to onError instead. The isConnected flag is set by connect events and cleared by
 * disconnect events. It decides whether onConnect runs a callback at once or defers it to the next
 * connect event, and subscribe and unsubscribe rely on this so their emits wait for the
 * connection.
 */
package app.subreader;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamConnection {
  private static final String TAG = "StreamConnection";
  private Socket socket;
  private Boolean isConnected = false;
  private String streamId;

  StreamConnection(String endpoint, String token) {
    IO.Options options = new IO.Options();
    options.query = "token=" + token;
    options.transports = new String[] { "websocket" };
    options.secure = true;

    try {
      this.socket = IO.socket(endpoint + "/client", options);
      this.socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
        @Override
        public void call(Object... args) {
          // Only the flag changes; listeners stay in place for a reconnect.
          isConnected = false;
        }
      });
    } catch (URISyntaxException e) {
      // On a malformed endpoint only an error is logged and no socket is created.
      Log.e(TAG, "Invalid endpoint URI");
    }
  }

  public void onSubtitle(final AsyncListener<Subtitle, String> cb) {
    this.socket.on("subtitle", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        try {
          // Expected payload: an object with language and a cues array of text, timeIn and
          // timeOut; one missing or mistyped field drops the whole subtitle and goes to onError.
          JSONObject json = (JSONObject) args[0];
          JSONArray cuesJson = json.getJSONArray("cues");
          List<Subtitle.Cue> cues = new ArrayList<Subtitle.Cue>();
          for (int i = 0; i < cuesJson.length(); i++) {
            JSONObject obj = cuesJson.getJSONObject(i);
            Subtitle.Cue cue = new Subtitle.Cue();
            cue.text = obj.getString("text");
            cue.timeIn = obj.getDouble("timeIn");
            cue.timeOut = obj.getDouble("timeOut");
            cues.add(cue);
          }
          Subtitle subtitle = new Subtitle();
          subtitle.language = json.getString("language");
          subtitle.cues = cues;
          cb.onValue(subtitle);
        } catch (JSONException e) {
          cb.onError(e.getMessage());
        }
      }
    });
  }

  public void onState(final AsyncListener<Stream.State, String> cb) {
    this.socket.on("state", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        try {
          // Payload is an object with playing and time.
          JSONObject json = (JSONObject) args[0];
          Stream.State state = new Stream.State();
          state.playing = json.getBoolean("playing");
          state.time = json.getDouble("time");
          cb.onValue(state);
        } catch (JSONException e) {
          cb.onError(e.getMessage());
        }
      }
    });
  }

  public void onLanguages(final AsyncListener<List<String>, String> cb) {
    this.socket.on("languages", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        try {
          // Payload is a bare array of language strings.
          JSONArray json = (JSONArray) args[0];
          List<String> languages = new ArrayList<String>();
          for (int i = 0; i < json.length(); i++) {
            languages.add(json.getString(i));
          }
          cb.onValue(languages);
        } catch (JSONException e) {
          cb.onError(e.getMessage());
        }
      }
    });
  }

  public void onInfo(final AsyncListener<Stream.Info, String> cb) {
    this.socket.on("info", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        try {
          JSONObject json = (JSONObject) args[0];
          Stream.Info info = new Stream.Info();
          info.title = json.getString("title");
          info.backdrop = new Stream.Info.Image();
          info.cover = new Stream.Info.Image();
          // backdrop and cover must each be objects holding a uri string.
          info.backdrop.uri = json.getJSONObject("backdrop").getString("uri");
          info.cover.uri = json.getJSONObject("cover").getString("uri");
          cb.onValue(info);
        } catch (JSONException e) {
          cb.onError(e.getMessage());
        }
      }
    });
  }

  public void onConnect(final Emitter.Listener callback) {
    if (this.isConnected) {
      // Runs synchronously on the caller's thread with no arguments.
      callback.call();
    } else {
      // The listener stays registered, so after a reconnect the callback runs again, re-emitting
      // subscribe for example, until disconnect removes all connect listeners.
      this.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
        @Override
        public void call(Object... args) {
          isConnected = true;
          callback.call();
        }
      });
    }
  }

  public void subscribe(final String streamId) {
    onConnect(new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        socket.emit("subscribe", streamId);
      }
    });
  }

  public void unsubscribe(final String streamId) {
    onConnect(new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        socket.emit("unsubscribe", streamId);
      }
    });
  }

  public void connect(String streamId) {
    // connect returns before the handshake finishes, so subscribe defers its emit through
    // onConnect.
    this.socket.connect();
    // Kept for disconnect, which unsubscribes from it.
    this.streamId = streamId;
    subscribe(streamId);
  }

  /**
   * A no-op unless a connect event was seen. The flag is set, so the unsubscribe is emitted at
   * once, before the socket closes. The connect listeners go too, so a later connect subscribes
   * only to what is asked then.
   */
  public void disconnect() {
    if (!this.isConnected) return;
    unsubscribe(this.streamId);
    this.streamId = null;
    this.socket.off(Socket.EVENT_CONNECT);
    this.socket.disconnect();
  }
}
