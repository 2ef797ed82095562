// Stand-in for React Native's ReadableMap: React Native can't run on a JVM (see README, stubs/).
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  double getDouble(String name);

  ReadableMap getMap(String name);
}
