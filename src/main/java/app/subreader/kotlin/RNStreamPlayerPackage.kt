/*
 * Registers the bridge classes with React Native: every createNativeModules call makes a fresh
 * RNStreamPlayer and StreamPlayer for the given context.
 */
package app.subreader.kotlin

import app.subreader.StreamPlayer
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Provides the native modules RNStreamPlayer and StreamPlayer; there are no view managers.
 */
class RNStreamPlayerPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return listOf()
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val modules = ArrayList<NativeModule>()

    modules.add(RNStreamPlayer(reactContext))
    // The import binds this name to app.subreader.StreamPlayer, not to the player type that
    // RNStreamPlayer builds in load.
    modules.add(StreamPlayer(reactContext))

    return modules
  }
}
