// Stand-in for React Native's ReactContext: React Native can't run on a JVM (see README, stubs/).
// A ContextWrapper over an Android context; whoever plays the JS side registers the JS modules.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final Map<Class<?>, JavaScriptModule> jsModules = new HashMap<>();

  public ReactContext(Context base) {
    super(base);
  }

  public <T extends JavaScriptModule> void registerJSModule(Class<T> moduleInterface, T module) {
    jsModules.put(moduleInterface, module);
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
    return moduleInterface.cast(jsModules.get(moduleInterface));
  }
}
