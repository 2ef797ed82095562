// Stand-in for React Native's WritableNativeArray: React Native can't run on a JVM (see README, stubs/).
// The entries are kept in a plain Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
  private final List<Object> entries = new ArrayList<>();

  @Override public int size() { return entries.size(); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) entries.get(index); }
  @Override public void pushMap(ReadableMap value) { entries.add(value); }

  /** Plain Java values: nested maps and arrays become HashMaps and ArrayLists. */
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> result = new ArrayList<>();
    for (Object entry : entries) {
      result.add(plain(entry));
    }
    return result;
  }

  static Object plain(Object value) {
    if (value instanceof WritableNativeMap) return ((WritableNativeMap) value).toHashMap();
    if (value instanceof WritableNativeArray) return ((WritableNativeArray) value).toArrayList();
    return value;
  }
}
