/*
 * Parses a stream's info from a React Native map into immutable data classes.
 */
package app.subreader.kotlin

import com.facebook.react.bridge.ReadableMap

data class Image(val uri: String)

data class Info(val title: String, val duration: Double?, val cover: Image?, val backdrop: Image?)

/**
 * The title is required; duration, cover and backdrop are null when absent.
 */
fun makeInfo(data: ReadableMap): Info? {
  val title = data.getString("title") ?: return null
  val duration = if (data.hasKey("duration")) data.getDouble("duration") else null
  /**
   * A missing cover or backdrop map gives null, and so does a map without a uri.
   */
  val cover = data.getMap("cover")?.getString("uri")?.let { Image(it) }
  val backdrop = data.getMap("backdrop")?.getString("uri")?.let { Image(it) }
  return Info(title, duration, cover, backdrop)
}
