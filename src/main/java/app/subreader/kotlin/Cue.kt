package app.subreader.kotlin

import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject

/**
 * Times are milliseconds of stream time; a cue without timeOut never expires. The id is the
 * cue's text.
 */
data class Cue(val id: String, val text: String, val timeIn: Double, val timeOut: Double?)

/**
 * Null when text or timeIn is missing.
 */
fun makeCue(data: ReadableMap): Cue? {
  val text = data.getString("text") ?: return null
  if (!data.hasKey("timeIn")) return null
  val timeOut = if (data.hasKey("timeOut")) data.getDouble("timeOut") else null
  return Cue(text, text, data.getDouble("timeIn"), timeOut)
}

fun makeCue(data: JSONObject): Cue? {
  if (data.isNull("text") || data.isNull("timeIn")) return null
  return try {
    val text = data.getString("text")
    Cue(text, text, data.getDouble("timeIn"), if (data.isNull("timeOut")) null else data.getDouble("timeOut"))
  } catch (_: Exception) {
    null
  }
}
