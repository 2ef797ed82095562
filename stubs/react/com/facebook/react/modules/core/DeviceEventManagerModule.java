// Stand-in for React Native's DeviceEventManagerModule: React Native can't run on a JVM (see README,
// stubs/). Whoever plays the JS side implements the emitter and registers it on the ReactContext.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }
}
