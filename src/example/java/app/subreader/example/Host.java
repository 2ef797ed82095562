/*
 * Drives the app's React Native modules inside a Robolectric run from lines of text, and records
 * their effects as prefixed lines in printed, which tests filter by prefix. The constructor
 * prepares the device side first. It sets a da-DK default locale, four TTS languages with one
 * voice each and MediaPlayer media info, and binds BackgroundPlayer through the shadow
 * application. Then it builds the package's modules over one context whose event emitter prints.
 * run sends each line to waitFor, an HTTP request or a reflective @ReactMethod call, and then,
 * unless the line was blank or a comment, to settle. settle prints new TTS utterances, drains the
 * main looper and reports newly created engines ready.
 */
package app.subreader.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import app.subreader.BackgroundPlayer;
import app.subreader.kotlin.RNStreamPlayerPackage;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Method;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the hosts' part under Robolectric: the Android system's (TTS engines that get ready and
 * have voices, MediaPlayer accepting audio, the bound BackgroundPlayer), React Native's (the
 * package's modules over a ReactApplicationContext) and JavaScript's (calls read from lines,
 * events and callbacks printed as JSON lines).
 */
public class Host {
  /**
   * Each locale gets TTS availability and one voice named from its lowercased language tag plus
   * "-local", so Locale.UK gives "en-gb-local".
   */
  private static final Locale[] LANGUAGES = { Locale.US, new Locale("da", "DK"), Locale.UK, Locale.GERMANY };
  /**
   * Milliseconds per waitFor step, used both as real sleep and as main-looper time.
   */
  private static final long STEP = 20;

  /**
   * Every line passed to print, in order; it is a synchronized list because the crash handler
   * prints on whichever thread crashed.
   */
  public final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Modules keyed by getName, filled once in the constructor; call looks a module up here by the
   * text before the dot.
   */
  public final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private final boolean echo;
  /**
   * TTS engines already reported ready, each mapped to how many of its spoken texts settle has
   * printed so far.
   */
  private final Map<TextToSpeech, Integer> readyEngines = new LinkedHashMap<>();

  public Host(boolean echo) {
    this.echo = echo;
    // A Danish phone; a crash on any thread is printed, as a device would report it.
    Locale.setDefault(new Locale("da", "DK"));
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> print("crash " + thread.getName() + " " + error));
    Application application = RuntimeEnvironment.getApplication();
    for (Locale locale : LANGUAGES) {
      ShadowTextToSpeech.addLanguageAvailability(locale);
      String name = locale.toLanguageTag().toLowerCase(Locale.ROOT) + "-local";
      ShadowTextToSpeech.addVoice(new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.<String>emptySet()));
    }
    // Any data source is reported as 800 ms long with a 100 ms preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(800, 100));
    // As on a device, a call in the wrong state reports an error instead of throwing.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    // The service is created through its lifecycle, and its binder is registered so that binding
    // to BackgroundPlayer's component connects to this instance.
    BackgroundPlayer backgroundPlayer = Robolectric.setupService(BackgroundPlayer.class);
    shadowOf(application).setComponentNameAndServiceForBindService(
        new ComponentName(application, BackgroundPlayer.class), backgroundPlayer.onBind(null));

    ReactApplicationContext context = new ReactApplicationContext(application);
    // Events that modules emit through RCTDeviceEventEmitter are printed as "event <name> <json
    // data>".
    context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
        (name, data) -> print("event " + name + " " + json(data)));
    for (NativeModule module : new RNStreamPlayerPackage().createNativeModules(context)) {
      // Names must differ between modules, since a later module with the same name replaces the
      // earlier one in the map.
      modules.put(module.getName(), module);
    }
    // Settles once, so that work the modules queued on the main looper, or a TTS engine they
    // created, is dealt with before the first line runs.
    settle();
  }

  /**
   * Synchronized so that the list order and the echoed output agree when threads print at the same
   * time.
   */
  public synchronized void print(String line) {
    printed.add(line);
    if (echo) System.out.println(line);
  }

  /** One line: "Module.method <JSON arguments>", "wait <ms>", "METHOD <url> [JSON body]" or a # comment. */
  public void run(String line) throws Exception {
    line = line.trim();
    // Blank lines and # comments are dropped without being printed; any other line is printed with
    // "> " first, so each step shows before its results.
    if (line.isEmpty() || line.startsWith("#")) return;
    print("> " + line);
    // Splits off the first word only: for "StreamPlayer.setTime 1000", head[0] is
    // "StreamPlayer.setTime" and rest is "1000".
    String[] head = line.split("\\s+", 2);
    String rest = head.length > 1 ? head[1] : "";
    if (head[0].equals("wait")) {
      waitFor(Long.parseLong(rest.trim()));
    } else if (head[0].matches("GET|PUT|POST|PATCH|DELETE")) {
      // The URL is the first word of rest and everything after it is the body, which is sent as
      // UTF-8 only when it is not empty.
      String[] target = rest.split("\\s+", 2);
      String body = target.length > 1 ? target[1] : "";
      // HttpURLConnection knows no PATCH: the stand-in server takes it as an override of POST.
      HttpURLConnection connection = (HttpURLConnection) new URL(target[0]).openConnection();
      if (head[0].equals("PATCH")) {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
      } else {
        connection.setRequestMethod(head[0]);
      }
      connection.setRequestProperty("Content-Type", "application/json");
      if (!body.isEmpty()) {
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
      }
      // getResponseCode sends the request; for codes of 400 and above the body is read from the
      // error stream, so a 404 body is printed rather than thrown.
      int status = connection.getResponseCode();
      InputStream answer = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      print("http " + status + " " + new String(answer.readAllBytes(), StandardCharsets.UTF_8));
    } else {
      call(head[0], rest);
    }
    // Settles after every line, waits and HTTP requests included, so results due on the main
    // looper are printed before the next line.
    settle();
  }

  public void runAll(List<String> lines) throws Exception {
    for (String line : lines) run(line);
  }

  private void call(String target, String arguments) throws Exception {
    // The module name is the text before the first dot and the method name is the rest.
    int dot = target.indexOf('.');
    NativeModule module = modules.get(target.substring(0, dot));
    String methodName = target.substring(dot + 1);
    List<Object> values = new ArrayList<>();
    // Arguments are whitespace-separated JSON values read one after another, so the text "hamlet"
    // "token" gives two strings and 1000 gives one number.
    JSONTokener tokener = new JSONTokener(arguments);
    while (tokener.more()) values.add(tokener.nextValue());
    // Takes the first public @ReactMethod with this name in getMethods order; parameter types are
    // not matched, so overloads are not told apart.
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) continue;
      Class<?>[] types = method.getParameterTypes();
      Object[] args = new Object[types.length];
      Iterator<Object> given = values.iterator();
      for (int i = 0; i < types.length; i++) {
        // A Callback parameter consumes no JSON value and prints its results as "callback <json
        // array>"; every other parameter takes the next value in order, or null once the values
        // run out.
        args[i] = types[i] == Callback.class ? (Callback) results -> print("callback " + json(new JSONArray(plain(results))))
            : convert(given.hasNext() ? given.next() : null, types[i]);
      }
      method.invoke(module, args);
      return;
    }
    throw new IllegalArgumentException("no @ReactMethod " + target);
  }

  /**
   * Numbers become double or float as the parameter needs, booleans pass unchanged, and a String
   * parameter gets toString of any value, so 5 arrives as "5"; other types go through readable.
   * JSON null and a missing value both give null.
   */
  private static Object convert(Object value, Class<?> type) {
    if (value == null || value == JSONObject.NULL) return null;
    if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
    if (type == float.class || type == Float.class) return ((Number) value).floatValue();
    if (type == boolean.class || type == Boolean.class) return value;
    if (type == String.class) return value.toString();
    return readable(value);
  }

  /** JSON objects and arrays become the stand-in's WritableNativeMap and WritableNativeArray. */
  private static Object readable(Object value) {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      WritableNativeMap map = new WritableNativeMap();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // Keys whose value is JSON null, or of any kind not listed below, are left out of the map.
        Object entry = object.opt(key);
        if (entry instanceof String) map.putString(key, (String) entry);
        else if (entry instanceof Boolean) map.putBoolean(key, (Boolean) entry);
        else if (entry instanceof Number) map.putDouble(key, ((Number) entry).doubleValue());
        else if (entry instanceof JSONObject) map.putMap(key, (WritableNativeMap) readable(entry));
        else if (entry instanceof JSONArray) map.putArray(key, (WritableNativeArray) readable(entry));
      }
      return map;
    }
    JSONArray array = (JSONArray) value;
    WritableNativeArray list = new WritableNativeArray();
    // Each array element is taken as a JSON object and pushed as a map.
    for (int i = 0; i < array.length(); i++) list.pushMap((WritableNativeMap) readable(array.opt(i)));
    return list;
  }

  /**
   * Turns WritableNativeMap and WritableNativeArray into HashMap and ArrayList so that
   * JSONObject.wrap can serialize them; other values pass through.
   */
  private static List<Object> plain(Object[] values) {
    List<Object> result = new ArrayList<>();
    for (Object value : values) {
      if (value instanceof WritableNativeMap) result.add(((WritableNativeMap) value).toHashMap());
      else if (value instanceof WritableNativeArray) result.add(((WritableNativeArray) value).toArrayList());
      else result.add(value);
    }
    return result;
  }

  public static String json(Object value) {
    // Strings come out quoted and escaped, numbers without a needless fraction (1.0 prints as 1),
    // null as null, and maps and collections as the JSON text of wrap's result.
    Object wrapped = JSONObject.wrap(plain(new Object[] { value }).get(0));
    if (wrapped instanceof String) return JSONObject.quote((String) wrapped);
    try {
      if (wrapped instanceof Number) return JSONObject.numberToString((Number) wrapped);
    } catch (org.json.JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return String.valueOf(wrapped);
  }

  /** Real time passes while the main looper runs. */
  public void waitFor(long millis) throws InterruptedException {
    // Rounds up to whole steps: "wait 30" runs two 20 ms steps. Each sleep gives other threads
    // real time before the looper is settled and moved 20 ms forward.
    for (long waited = 0; waited < millis; waited += STEP) {
      Thread.sleep(STEP);
      settle();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
    }
  }

  /**
   * Prints what the engines have spoken, runs what is due on the main looper, and a newly created
   * TTS engine reports ready.
   */
  private void settle() {
    // Starting from the stored count prints only texts spoken since the last settle; the count
    // then moves to the end of the list.
    for (Map.Entry<TextToSpeech, Integer> entry : readyEngines.entrySet()) {
      ShadowTextToSpeech engine = shadowOf(entry.getKey());
      List<String> spoken = engine.getSpokenTextList();
      // The rate is read as an int from TextToSpeech's own mParams bundle and divided by 100, so
      // 150 prints "rate 1.5" and a missing key prints 1.0.
      Bundle params = ReflectionHelpers.getField(entry.getKey(), "mParams");
      // The label prefers the current language's tag, then the current voice's name, then
      // "default".
      String voice = engine.getCurrentLanguage() != null ? engine.getCurrentLanguage().toLanguageTag()
          : engine.getCurrentVoice() != null ? engine.getCurrentVoice().getName() : "default";
      for (int i = entry.getValue(); i < spoken.size(); i++) {
        print("tts " + json(spoken.get(i)) + " voice " + voice + " rate " + params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE, 100) / 100.0);
      }
      entry.setValue(spoken.size());
    }
    // Runs everything due now on the main looper before new engines are looked for.
    shadowOf(Looper.getMainLooper()).idle();
    // Only the most recently created engine is checked each round. Once it is recorded,
    // onInit(SUCCESS) is delivered and the looper drained, which may create another engine that
    // the next round picks up.
    for (TextToSpeech engine; (engine = ShadowTextToSpeech.getLastTextToSpeechInstance()) != null && !readyEngines.containsKey(engine); ) {
      readyEngines.put(engine, 0);
      shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
