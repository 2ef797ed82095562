/*
 * Remote subtitle track: load fetches the whole cue list over HTTP through the shared Volley
 * queue, while the constructor registers socket handlers and subscribes to live changes for this
 * stream and track. Both paths convert each JSON cue with makeCue, skip entries it returns null
 * for, and pass the array to the delegate. The "subtitle" and "cues" events go to onCues, "push
 * cues" to onPushCues and "update cues" to onUpdateCues. stop undoes both the subscription and the
 * handler registration.
 */
package app.subreader.kotlin.LiveSubtitles

import android.content.Context

import app.subreader.kotlin.Cue
import app.subreader.kotlin.VolleySingleton
import app.subreader.kotlin.makeCue

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.lang.ref.WeakReference
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class RemoteLiveSubtitle(
    private val context: Context,
    private val socket: Socket,
    private val streamID: String,
    private val trackID: String
) : LiveSubtitle {

    /**
     * Held weakly, so once the delegate is collected, cues arriving after that point are dropped
     * without notice.
     */
    override var delegate: WeakReference<LiveSubtitleDelegate?>? = null

    // The stream's socket is shared by all its tracks, so each keeps its own handlers to remove.
    private val handlers = mutableListOf<Pair<String, Emitter.Listener>>()

    /**
     * The pair is kept so stop can hand the same listener instance to socket.off, which removes
     * only this track's listener rather than every listener for the event.
     */
    private fun on(event: String, handler: Emitter.Listener) {
        handlers.add(event to handler)
        socket.on(event, handler)
    }

    /**
     * The room key must match the one built in init, e.g. stream "s1" and track "en" give "s1-en".
     */
    override fun stop() {
        socket.emit("unsubscribe", "$streamID-$trackID")
        handlers.forEach { (event, handler) -> socket.off(event, handler) }
    }

    /**
     * Fetches the track's full cue list once; errors are only printed, so the delegate hears
     * nothing when the request fails.
     */
    override fun load() {
        VolleySingleton.getInstance(context).addToRequestQueue(
            JsonObjectRequest(
                Request.Method.GET,
                "https://api.captions.example/streams/$streamID/subtitles/$trackID",
                null,
                Response.Listener<JSONObject> { response ->
                    val data = response.optJSONObject("data")

                    // A response without a "data" object is ignored; getJSONArray throws
                    // JSONException if "data" lacks a "cues" key.
                    if (data != null) {
                        val cuesArray = data.getJSONArray("cues")
                        val cues = ArrayList<Cue>()
                        for (i in 0 until cuesArray.length()) {
                            val cueJSON = cuesArray.getJSONObject(i)

                            if (cueJSON != null) {
                                val cue = makeCue(cueJSON)

                                // Cues that makeCue cannot build are skipped, so one bad entry
                                // does not drop the whole batch.
                                if (cue != null) {
                                    cues.add(cue)
                                }
                            }
                        }

                        // An empty array is still delivered when every entry was skipped or the
                        // list was empty.
                        delegate?.get()?.onCues(cues.toTypedArray())
                    }
                },
                Response.ErrorListener { error ->
                    System.out.print(error)
                })
        )
    }

    /**
     * Handlers are attached before the subscribe emit at the end, so events sent in reply to the
     * subscription already have listeners.
     */
    init {
        on("subtitle") { args ->
            val data = args[0] as? JSONObject
            // Here the payload is an object wrapping a "cues" array, while the other three events
            // carry the array itself; a payload of any other type is ignored.
            if (data != null) {
                val cuesArray = data.getJSONArray("cues")
                val cues = ArrayList<Cue>()

                for (i in 0 until cuesArray.length()) {
                    val cueJSON = cuesArray.getJSONObject(i)

                    if (cueJSON != null) {
                        val cue = makeCue(cueJSON)

                        if (cue != null) {
                            cues.add(cue)
                        }
                    }
                }

                delegate?.get()?.onCues(cues.toTypedArray())
            }
        }

        on("cues") { args ->
            val cuesArray = args[0] as? JSONArray
            if (cuesArray != null) {
                val cues = ArrayList<Cue>()

                for (i in 0 until cuesArray.length()) {
                    val cueJSON = cuesArray.getJSONObject(i)

                    if (cueJSON != null) {
                        val cue = makeCue(cueJSON)

                        if (cue != null) {
                            cues.add(cue)
                        }
                    }
                }

                delegate?.get()?.onCues(cues.toTypedArray())
            }
        }

        // Pushed cues go to onPushCues instead of onCues, e.g. a batch of two new cues arrives as
        // a two-element array.
        on("push cues") { args ->
            val cuesArray = args[0] as? JSONArray
            if (cuesArray != null) {
                val cues = ArrayList<Cue>()

                for (i in 0 until cuesArray.length()) {
                    val cueJSON = cuesArray.getJSONObject(i)

                    if (cueJSON != null) {
                        val cue = makeCue(cueJSON)

                        if (cue != null) {
                            cues.add(cue)
                        }
                    }
                }

                delegate?.get()?.onPushCues(cues.toTypedArray())
            }
        }

        // Parsing matches the other events; only the delegate callback differs.
        on("update cues") { args ->
            val cuesArray = args[0] as? JSONArray
            if (cuesArray != null) {
                val cues = ArrayList<Cue>()

                for (i in 0 until cuesArray.length()) {
                    val cueJSON = cuesArray.getJSONObject(i)

                    if (cueJSON != null) {
                        val cue = makeCue(cueJSON)

                        if (cue != null) {
                            cues.add(cue)
                        }
                    }
                }

                delegate?.get()?.onUpdateCues(cues.toTypedArray())
            }
        }

        // The key joins stream and track with a hyphen, the same form stop uses to unsubscribe.
        socket.emit("subscribe", "$streamID-$trackID")
    }
}
