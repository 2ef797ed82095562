// Stand-in for React Native's WritableArray: React Native can't run on a JVM (see README, stubs/).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushMap(ReadableMap value);
}
