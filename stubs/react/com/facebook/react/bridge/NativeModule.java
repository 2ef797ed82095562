// Stand-in for React Native's NativeModule: React Native can't run on a JVM (see README, stubs/).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
