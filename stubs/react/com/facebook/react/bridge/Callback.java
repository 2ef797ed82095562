// Stand-in for React Native's Callback: React Native can't run on a JVM (see README, stubs/).
// Whoever plays the JS side implements it.
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
