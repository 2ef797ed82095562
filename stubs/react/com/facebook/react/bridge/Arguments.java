// Stand-in for React Native's Arguments: React Native can't run on a JVM (see README, stubs/).
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }
}
