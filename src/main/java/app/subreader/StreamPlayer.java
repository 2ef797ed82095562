/*
 * Bridges a remote subtitle stream to React Native JS. load fetches the stream over HTTP from the
 * given endpoint, picks a device voice that matches one of the stream's subtitle languages,
 * fetches that language's cues and answers the JS callback. A StreamConnection is replaced on each
 * load and pushes play state, subtitles, language lists and info. These are applied to the
 * inherited Player and also emitted to JS as device events. The current language decides which
 * streamId-language channel the connection is subscribed to, so load must set endpoint and
 * streamId before any subtitle fetch or language change.
 */
package app.subreader;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamPlayer extends Player {
    /**
     * Owned by the latest load, which disconnects the previous connection before replacing it;
     * reset also disconnects it.
     */
    private StreamConnection streamConnection;
    /**
     * Set only once the stream fetch succeeds and cleared by reset; channel names and subtitle
     * URLs are built from it.
     */
    private String streamId;
    /**
     * Base URL for the /streams requests, assigned at the start of load before fetchStream reads
     * it.
     */
    private String endpoint;
    /**
     * Language of the subscribed channel, null until the first setLanguage; setLanguage compares
     * against it to avoid subscribing twice.
     */
    private String language;

    public StreamPlayer(ReactApplicationContext context) {
        super(context);
    }

    /**
     * Answers callback with (error, null) or (null, data), where data holds the stream map, the
     * matching voices, the chosen voice and the fixed speech-rate values.
     */
    @ReactMethod
    public void load(final String streamId, String accessToken, String endpoint, final Callback callback) {
        this.endpoint = endpoint;

        // A stream loaded before is left first.
        if (this.streamConnection != null) this.streamConnection.disconnect();
        // The access token only goes to the connection; the HTTP fetches below are built from the
        // endpoint alone.
        this.streamConnection = new StreamConnection(endpoint, accessToken);

        // The listeners are attached before the stream is fetched, so nothing the connection
        // delivers after connect() goes unhandled. Their errors are logged: load answers JS once,
        // with the fetched stream or its error.
        streamConnection.onState(new AsyncListener<Stream.State, String>() {

            @Override
            public void onValue(Stream.State state) {
                StreamPlayer.this.setState(state);
            }

            @Override
            public void onError(String error) {
                Log.e(StreamPlayer.this.getName(), error);
            }
        });

        streamConnection.onSubtitle(new AsyncListener<Subtitle, String>() {

            @Override
            public void onValue(Subtitle subtitle) {
                StreamPlayer.this.setSubtitle(subtitle);
            }

            @Override
            public void onError(String error) {
                Log.e(StreamPlayer.this.getName(), error);
            }
        });

        streamConnection.onLanguages(new AsyncListener<List<String>, String>() {

            @Override
            public void onValue(List<String> languages) {
                StreamPlayer.this.handleLanguages(languages);
            }

            @Override
            public void onError(String error) {
                Log.e(StreamPlayer.this.getName(), error);
            }
        });

        streamConnection.onInfo(new AsyncListener<Stream.Info, String>() {
            @Override
            public void onValue(Stream.Info info) {
                StreamPlayer.this.handleInfo(info);
            }

            @Override
            public void onError(String error) {
                Log.e(StreamPlayer.this.getName(), error);
            }
        });

        // The stream is fetched before connecting, so the connection is only opened for an id the
        // server returned data for.
        fetchStream(streamId, new AsyncListener<Stream, String>() {

            @Override
            public void onValue(final Stream stream) {

                // Store stream id.
                StreamPlayer.this.streamId = streamId;

                // Connect to the stream.
                StreamPlayer.this.streamConnection.connect(streamId);

                // Applies the fetched play state and emits it as a PlayState event before any
                // voice is chosen.
                StreamPlayer.this.setState(stream.state);

                final List<Voice> voices = StreamPlayer.this.getVoices(stream.getLanguages());

                // When no device voice matches, an English voice with language "en" is used and
                // the stream-en channel is subscribed without fetching cues; the voices array sent
                // to JS is then empty.
                if(voices.size() == 0) {
                    Voice voice = new Voice(Locale.ENGLISH, "en", "English", "en");

                    StreamPlayer.this.setVoice(voice);
                    StreamPlayer.this.setLanguage(voice.language);

                    WritableMap data = new WritableNativeMap();

                    data.putMap("stream", stream.toMap());

                    WritableArray voicesData = new WritableNativeArray();

                    for(Voice matchingVoice : voices) {
                        voicesData.pushMap(matchingVoice.toMap());
                    }

                    data.putArray("voices", voicesData);
                    data.putMap("voice", voice.toMap());
                    // Fixed rates: default 1.0 within a range of 0.5 to 2.0.
                    data.putDouble("speechRate", 1.0);
                    data.putDouble("maxSpeechRate", 2.0);
                    data.putDouble("minSpeechRate", 0.5);

                    callback.invoke(null, data);

                    return;
                }

                // The first voice in device order, not in the stream's language order.
                final Voice voice = voices.get(0);

                // Voice, language and cues are applied only after the cues arrive; on a failed
                // fetch none of them change and JS gets the error.
                StreamPlayer.this.fetchSubtitle(streamId, voice.language, new AsyncListener<Subtitle, String>() {

                    @Override
                    public void onValue(final Subtitle subtitle) {
                        StreamPlayer.this.setVoice(voice);
                        StreamPlayer.this.setLanguage(voice.language);
                        StreamPlayer.this.setSubtitle(subtitle);

                        WritableMap data = new WritableNativeMap();

                        data.putMap("stream", stream.toMap());

                        WritableArray voicesData = new WritableNativeArray();

                        for(Voice matchingVoice : voices) {
                            voicesData.pushMap(matchingVoice.toMap());
                        }

                        data.putArray("voices", voicesData);
                        data.putMap("voice", voice.toMap());
                        data.putDouble("speechRate", 1.0);
                        data.putDouble("maxSpeechRate", 2.0);
                        data.putDouble("minSpeechRate", 0.5);

                        callback.invoke(null, data);
                    }

                    @Override
                    public void onError(String error) {
                        callback.invoke(error, null);
                    }
                });
                }

            // The connection created above stays unconnected here, since connect is only called on
            // success.
            @Override
            public void onError(String error) {
                Log.e(StreamPlayer.this.getName(), error);
                callback.invoke(error, null);
            }
        });
    }

    /**
     * JS numbers arrive as double and are narrowed to float for Player.
     */
    @ReactMethod
    public void setSpeechRate(double speechRate) {
        super.setSpeechRate((float)speechRate);
    }

    /**
     * Emits to JS listeners via RCTDeviceEventEmitter; the events used here are PlayState, Voices,
     * LoadingVoices, Voice and Info.
     */
    private void sendEvent(String name, Object params) {

        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(name, params);

    }

    /**
     * Updates the player's time and playing flag, then mirrors both to JS as {time, playing}.
     */
    private void setState(final Stream.State state) {
        this.setTime(state.time);
        this.setPlaying(state.playing);

        WritableMap data = Arguments.createMap();

        data.putDouble("time", state.time);
        data.putBoolean("playing", state.playing);

        this.sendEvent("PlayState", data);
    }

    /**
     * Replaces the player's cues with this subtitle's cues in list order; the language is handled
     * separately by setLanguage.
     */
    private void setSubtitle(Subtitle subtitle) {
        Subtitle.Cue[] cues = new Subtitle.Cue[subtitle.cues.size()];

        this.setCues(subtitle.cues.toArray(cues));
    }

    /**
     * A Voices event is sent on every update. The language is switched only when one is already
     * set, some voice matches, and the current language is absent from the new list. With "fr"
     * current and ["en", "de"] offered, the first device voice speaking en or de is loaded.
     */
    private void handleLanguages(final List<String> languages) {
        final List<Voice> voices = getVoices(languages);

        WritableArray data = new WritableNativeArray();

        for(Voice voice : voices) {
            data.pushMap(voice.toMap());
        }

        sendEvent("Voices", data);

        // Before load has chosen a language, only the voice list is reported.
        if(this.language == null) {
            return;
        }

        // Without a voice for any of the languages (as when there are none), the language stays.
        if(voices.size() == 0) {
            return;
        }

        // Keep the current language while it is still offered.
        for(String language : languages) {
            if (this.language.equals(language)) {
                return;
            }
        }

        final Voice voice = voices.get(0);

        data = new WritableNativeArray();

        data.pushMap(voice.toMap());

        // A LoadingVoices event carrying the voice marks the switch as in progress; both outcomes
        // below clear it with an empty array.
        this.sendEvent("LoadingVoices", data);

        this.fetchSubtitle(streamId, voice.language, new AsyncListener<Subtitle, String>() {
            @Override
            public void onValue(final Subtitle subtitle) {
                StreamPlayer.this.setVoice(voice);
                StreamPlayer.this.setSubtitle(subtitle);
                // Subscribes using the language the server put in the subtitle, not the voice's
                // language.
                StreamPlayer.this.setLanguage(subtitle.language);

                StreamPlayer.this.sendEvent("Voice", voice.toMap());
                StreamPlayer.this.sendEvent("LoadingVoices", new WritableNativeArray());

            }

            @Override
            public void onError(String error) {
                StreamPlayer.this.sendEvent("LoadingVoices", new WritableNativeArray());
            }
        });
    }

    private void handleInfo(final Stream.Info info) {
        this.sendEvent("Info", info.toMap());
    }

    /**
     * Moves the subscription to another channel. With stream "s1" going from "en" to "fr", it
     * unsubscribes "s1-en", then subscribes "s1-fr". The same language is a no-op.
     */
    private void setLanguage(final String language) {
        if (language.equals(this.language)) {
            return;
        }

        if(this.language != null) {
            streamConnection.unsubscribe(streamId + "-" + this.language);
        }

        streamConnection.subscribe(streamId + "-" + language);
        this.language = language;
    }

    /**
     * GETs endpoint/streams/id and expects data with _id, name, online, state {playing, time},
     * info {title, backdrop.uri, cover.uri} and subtitles [{language}]. The result or any error
     * goes to callback.
     */
    private void fetchStream(final String id, final AsyncListener<Stream, String> callback) {
        try {
            AsyncHTTP.fetchJSON(new URL(this.endpoint + "/streams/" + id), new AsyncListener<JSONObject, String>() {

                @Override
                public void onValue(JSONObject json) {
                    try {
                        JSONObject rawStream = json.getJSONObject("data");

                        if (rawStream == null) {
                            callback.onError("No data");
                            return;
                        }

                        JSONObject rawState = rawStream.getJSONObject("state");

                        if (rawState == null) {
                            callback.onError("No state");
                            return;
                        }

                        JSONObject rawInfo = rawStream.getJSONObject("info");

                        if(rawInfo == null) {
                            callback.onError("No info");
                            return;
                        }

                        JSONArray rawSubtitles = rawStream.getJSONArray("subtitles");

                        List<Subtitle> subtitles = new ArrayList<>();

                        // Each listed subtitle gets only its language and an empty cue list; cues
                        // are loaded per language by fetchSubtitle.
                        for (int index = 0; index < rawSubtitles.length(); index += 1) {
                            Subtitle subtitle = new Subtitle();

                            subtitle.language = rawSubtitles.getJSONObject(index).getString("language");
                            subtitle.cues = new ArrayList<>();

                            subtitles.add(subtitle);
                        }

                        Stream stream = new Stream();

                        stream.id = rawStream.getString("_id");
                        stream.name = rawStream.getString("name");
                        stream.online = rawStream.getBoolean("online");
                        stream.state = new Stream.State();
                        stream.state.playing = rawState.getBoolean("playing");
                        stream.state.time = rawState.getDouble("time");
                        stream.subtitles = subtitles;
                        stream.info = new Stream.Info();
                        stream.info.backdrop = new Stream.Info.Image();
                        stream.info.cover = new Stream.Info.Image();
                        stream.info.title = rawInfo.getString("title");
                        stream.info.backdrop.uri = rawInfo.getJSONObject("backdrop").getString("uri");
                        stream.info.cover.uri = rawInfo.getJSONObject("cover").getString("uri");


                        callback.onValue(stream);
                    } catch (JSONException exception) {
                        callback.onError("Could not parse stream.");
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        } catch (MalformedURLException exception) {
            callback.onError("MalformedURLException");
        }
    }

    /**
     * GETs endpoint/streams/id/subtitles/language and expects data with language and cues [{text,
     * timeIn, timeOut}]. It builds a Subtitle in cue order, or reports an error to callback.
     */
    private void fetchSubtitle(final String id, final String language, final AsyncListener<Subtitle, String> callback) {
        try {
            AsyncHTTP.fetchJSON(new URL(this.endpoint + "/streams/" + id + "/subtitles/" + language), new AsyncListener<JSONObject, String>() {

                @Override
                public void onValue(JSONObject json) {
                    try {
                        JSONObject rawSubtitle = json.getJSONObject("data");
                        JSONArray rawCues = rawSubtitle.getJSONArray("cues");
                        List<Subtitle.Cue> cues = new ArrayList<>();

                        for (int cueIndex = 0; cueIndex < rawCues.length(); cueIndex += 1) {
                            JSONObject rawCue = rawCues.getJSONObject(cueIndex);
                            Subtitle.Cue cue = new Subtitle.Cue();

                            cue.text = rawCue.getString("text");
                            cue.timeIn = rawCue.getDouble("timeIn");
                            cue.timeOut = rawCue.getDouble("timeOut");

                            cues.add(cue);
                        }

                        Subtitle subtitle = new Subtitle();

                        subtitle.language = rawSubtitle.getString("language");
                        subtitle.cues = cues;

                        callback.onValue(subtitle);
                    } catch (JSONException exception) {
                        callback.onError("Could not parse subtitles.");
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        } catch (MalformedURLException exception) {
            callback.onError("MalformedURLException");
        }
    }

    /**
     * Keeps each available voice whose language appears in languages. The order follows
     * getAvailableVoices, and break adds each voice at most once even if a language repeats; an
     * empty list gives no voices.
     */
    private List<Voice> getVoices(List<String> languages) {
        List<Voice> result = new ArrayList<>();

        for(Voice voice : getAvailableVoices()) {

            for(String language : languages) {
                if(voice.language.equals(language)) {
                    result.add(voice);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * JS voice selection. A voice in another language first fetches that language's cues, then
     * applies cues, channel subscription and voice in that order; on error nothing changes. A
     * voice in the current language is swapped in without any fetch.
     */
    @ReactMethod
    public void setVoice(final ReadableMap voiceMap, final Callback callback) {
        final Voice voice = Voice.fromMap(voiceMap);

        if(!voice.language.equals(this.language)) {
            WritableArray data = Arguments.createArray();

            data.pushMap(voice.toMap());

            this.fetchSubtitle(this.streamId, voice.language, new AsyncListener<Subtitle, String>() {
                @Override
                public void onValue(Subtitle subtitle) {
                    StreamPlayer.this.setSubtitle(subtitle);
                    StreamPlayer.this.setLanguage(subtitle.language);
                    // The one-argument call resolves to the inherited Player.setVoice(Voice), not
                    // to this two-argument bridge method.
                    StreamPlayer.this.setVoice(voice);
                    callback.invoke(null, voice.toMap());
                }

                @Override
                public void onError(String error) {
                    Log.e(StreamPlayer.this.getName(), error);
                    callback.invoke(error, null);
                }
            });
        }
        else {
            super.setVoice(voice);

            callback.invoke(null, voice.toMap());
        }
    }

    /**
     * Disconnects and clears stream, language and endpoint before the base Player reset; a later
     * load must supply them again.
     */
    @Override
    @ReactMethod
    public void reset() {
        this.streamConnection.disconnect();
        this.streamId = null;
        this.language = null;
        this.endpoint = null;

        super.reset();
    }

    @Override
    public String getName() {
        // Also the tag for every log line in this class.
        return "StreamPlayer";
    }
}
