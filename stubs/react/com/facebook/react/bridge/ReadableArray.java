// Stand-in for React Native's ReadableArray: React Native can't run on a JVM (see README, stubs/).
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  ReadableMap getMap(int index);
}
