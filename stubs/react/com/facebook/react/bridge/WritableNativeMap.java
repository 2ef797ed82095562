// Stand-in for React Native's WritableNativeMap: React Native can't run on a JVM (see README, stubs/).
// The entries are kept in a plain Java map.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> entries = new LinkedHashMap<>();

  @Override public boolean hasKey(String name) { return entries.containsKey(name); }
  @Override public String getString(String name) { return (String) entries.get(name); }
  @Override public double getDouble(String name) { return ((Number) entries.get(name)).doubleValue(); }
  @Override public ReadableMap getMap(String name) { return (ReadableMap) entries.get(name); }

  @Override public void putString(String key, String value) { entries.put(key, value); }
  @Override public void putDouble(String key, double value) { entries.put(key, value); }
  @Override public void putInt(String key, int value) { entries.put(key, value); }
  @Override public void putBoolean(String key, boolean value) { entries.put(key, value); }
  @Override public void putMap(String key, ReadableMap value) { entries.put(key, value); }
  @Override public void putArray(String key, ReadableArray value) { entries.put(key, value); }

  /** Plain Java values: nested maps and arrays become HashMaps and ArrayLists. */
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> result = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : entries.entrySet()) {
      result.put(entry.getKey(), WritableNativeArray.plain(entry.getValue()));
    }
    return result;
  }
}
