/*
 * Follows a remote stream over HTTP and a socket. load fetches the stream's info, state and
 * subtitle languages once with a GET request, and it connects the socket. After that, the socket
 * handlers registered in init forward later info, state and language updates to the weakly held
 * delegate. Every subtitle from liveTrackFor shares this socket, and stop disconnects it. After
 * stop, a later load reconnects, but no handlers remain to subscribe or forward events.
 */
package app.subreader.kotlin.LiveStreams

import android.content.Context

import app.subreader.kotlin.Cue
import app.subreader.kotlin.Image
import app.subreader.kotlin.Info
import app.subreader.kotlin.LiveSubtitleTrack
import app.subreader.kotlin.LiveSubtitles.RemoteLiveSubtitle
import app.subreader.kotlin.LiveTrack
import app.subreader.kotlin.State
import app.subreader.kotlin.Subtitle
import app.subreader.kotlin.SubtitleTrack
import app.subreader.kotlin.Track
import app.subreader.kotlin.VolleySingleton

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.lang.ref.WeakReference
import java.net.URISyntaxException

import org.json.JSONArray
import org.json.JSONObject

/**
 * IO.socket in init can throw URISyntaxException, and the constructor passes it on. The access
 * token goes only into the socket query; the GET request in load does not carry it.
 */
class RemoteLiveStream @Throws(URISyntaxException::class) constructor(val context: Context, accessToken: String, val streamID: String) : LiveStream {
    override var delegate: WeakReference<LiveStreamDelegate?>? = null

    /**
     * Both fields are required. For example, {"playing": true} with no time yields null, and the
     * caller then sends nothing.
     */
    fun parseState(data: JSONObject): State? {
        try {
            return State(data.getBoolean("playing"), data.getDouble("time"))
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * Only the title is required. A missing duration becomes null rather than failing the whole
     * Info.
     */
    fun parseInfo(data: JSONObject): Info? {
        val title: String
        try {
            title = data.getString("title")
        } catch (_: Exception) {
            return null
        }

        val duration: Double? = try {
            data.getDouble("duration")
        } catch (_: Exception) {
            null
        }

        // Cover and backdrop are optional
        val cover: Image? = data.optJSONObject("cover")?.let { cover ->
            try {
                // If the cover object has no string uri, the cover becomes null and the rest of
                // the info is kept.
                Image(cover.getString("uri"))
            } catch (_: Exception) {
                null
            }
        }

        val backdrop: Image? = data.optJSONObject("backdrop")?.let { backdrop ->
            try {
                Image(backdrop.getString("uri"))
            } catch (_: Exception) {
                null
            }
        }

        return Info(title, duration, cover, backdrop)
    }

    override fun load() {
        val request = JsonObjectRequest(
            Request.Method.GET,
            "https://api.streamhost.example/streams/$streamID",
            null,
            { response ->
                response.optJSONObject("data")?.let { data ->
                    data.optJSONObject("info")?.let { infoData ->
                        parseInfo(infoData)?.let { info ->
                            data.optJSONObject("state")?.let { stateData ->
                                parseState(stateData)?.let { state ->
                                    data.optJSONArray("subtitles")?.let { subtitlesData ->
                                        val tracks = mutableListOf<Track>()
                                        // The language is used as both the track id and its
                                        // language. Entries without a language are skipped, and
                                        // tracks start with no cues.
                                        for (i in 0 until subtitlesData.length()) {
                                            // Each entry needs a language. The language is used as
                                            // both the track id and its language.
                                            subtitlesData.getJSONObject(i)?.let { trackData ->
                                                try {
                                                    val language = trackData.getString("language")
                                                    val subtitle = Subtitle(arrayOf<Cue>())
                                                    val subtitleTrack = SubtitleTrack(subtitle)
                                                    val track = Track(language, language, subtitleTrack)
                                                    tracks.add(track)
                                                } catch (_: Exception) {
                                                }
                                            }
                                        }

                                        this.delegate?.get()?.onReceiveInfo(info)
                                        // The initial time goes to onReceiveTime, but socket state
                                        // updates use onReceiveSync.
                                        this.delegate?.get()?.onReceiveTime(state.time)
                                        this.delegate?.get()?.onReceivePlaying(state.playing)
                                        this.delegate?.get()?.onReceiveTracks(tracks.toTypedArray())
                                    }
                                }
                            }
                        }
                    }
                }
            },
            { error ->
                print(error)
            })

        // Connecting only when not yet connected means a second load does not reconnect. The
        // connect handler then subscribes to streamID.
        if (!socket.connected()) {
            socket.connect()
        }

        // The GET result reaches the delegate as info, time, playing and then tracks. Nothing is
        // sent if a part is missing or parseInfo or parseState returns null.
        VolleySingleton.getInstance(context).addToRequestQueue(request)
    }

    /**
     * The socket closes and drops every handler, its subtitles' too.
     */
    override fun stop() {
        socket.off()
        socket.disconnect()
    }

    override fun liveTrackFor(track: Track): LiveTrack {
        // Each call makes a new RemoteLiveSubtitle on the shared socket, keyed by streamID and the
        // track id, which is the language.
        return LiveTrack(track.id, track.language, LiveSubtitleTrack(RemoteLiveSubtitle(context, this.socket, streamID, track.id)))
    }


    /**
     * Assigned in init. Kotlin runs the property declarations and init blocks in order, so it is
     * set before any method can run.
     */
    private val socket: Socket

    init {
        val socketOptions = IO.Options()
        // Only the websocket transport is allowed, and the access token travels as a query
        // parameter.
        socketOptions.transports = arrayOf("websocket")
        socketOptions.query = "token=$accessToken"
        socketOptions.secure = true

        this.socket = IO.socket("https://api.streamhost.example/client", socketOptions)
        // Subscribing on each connect event means a reconnect also subscribes to the stream again.
        this.socket.on("connect", Emitter.Listener {
            this.socket.emit("subscribe", streamID)
        })

        // Each handler reads only the first argument. It drops payloads that are not the expected
        // JSON type or that fail to parse.
        this.socket.on("info", Emitter.Listener { data ->
            (data.get(0) as? JSONObject)?.let { info ->
                this.parseInfo(info)?.let { info ->
                    this.delegate?.get()?.onReceiveInfo(info)
                }
            }
        })

        this.socket.on("state", Emitter.Listener { data ->
            (data.get(0) as? JSONObject)?.let { state ->
                this.parseState(state)?.let { state ->
                    this.delegate?.get()?.onReceiveSync(state.time)
                    // Sync is sent before playing, matching the time-then-playing order of load.
                    this.delegate?.get()?.onReceivePlaying(state.playing)
                }
            }
        })

        this.socket.on("languages", Emitter.Listener { data ->
            (data.get(0) as? JSONArray)?.let { data ->
                val languages = mutableListOf<String>()
                for (i in 0 until data.length()) {
                    try {
                        // Entries that getString rejects are skipped, and the rest keep their
                        // order.
                        languages.add(data.getString(i))
                    } catch (_: Exception) {
                    }
                }

                val tracks = mutableListOf<Track>()
                for (language in languages) {
                    val emptySubtitle = Subtitle(arrayOf<Cue>())
                    // Tracks built here start with no cues, the same as those built from the GET
                    // response.
                    val track = Track(language, language, SubtitleTrack(emptySubtitle))
                    tracks.add(track)
                }

                // Sent even when the list is empty. Unlike the GET path, each language here
                // arrives as a plain string, not an object.
                this.delegate?.get()?.onReceiveTracks(tracks.toTypedArray())
            }
        })
    }
}
