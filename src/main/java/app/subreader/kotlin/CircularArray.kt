package app.subreader.kotlin

/**
 * Keeps the last `capacity` entries; the oldest drops out when full. Iteration runs over a copy,
 * oldest first, so adding while iterating is safe.
 */
class CircularArray<T>(val capacity: Int) : Iterable<T> {
  private val entries = ArrayDeque<T>(capacity)

  @Synchronized
  fun add(entry: T) {
    if (entries.size == capacity) entries.removeFirst()
    entries.addLast(entry)
  }

  @Synchronized
  override fun iterator(): Iterator<T> = entries.toList().iterator()
}
