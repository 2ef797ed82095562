/*
 * Shares one Volley request queue, created from the application context, across callers.
 */
package app.subreader.kotlin

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * One request queue per application.
 */
class VolleySingleton private constructor(val application: Context) {
  private val requestQueue: RequestQueue = Volley.newRequestQueue(application)

  fun <T> addToRequestQueue(request: Request<T>) {
    requestQueue.add(request)
  }

  companion object {
    @Volatile
    private var instance: VolleySingleton? = null

    @Synchronized
    fun getInstance(context: Context): VolleySingleton {
      val current = instance
      // A context whose application differs replaces the stored instance with a new one and a new
      // queue; getInstance is synchronized, so concurrent first calls build one instance.
      if (current != null && current.application === context.applicationContext) return current
      return VolleySingleton(context.applicationContext).also { instance = it }
    }
  }
}
