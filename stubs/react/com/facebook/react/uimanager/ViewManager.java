// Stand-in for React Native's ViewManager: React Native can't run on a JVM (see README, stubs/).
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
