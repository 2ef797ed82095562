package app.subreader.kotlin

/**
 * Sends an event to JS under the given name.
 */
interface EventEmitter {
  fun sendEvent(eventName: String, data: Any? = null)
}
