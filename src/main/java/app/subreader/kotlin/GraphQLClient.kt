/*
 * Sends GraphQL requests through the application's shared Volley queue. The query and its
 * variables go as a JSON POST body, and the given headers replace the request's own headers. A
 * response is routed by whether it carries an "errors" field.
 */
package app.subreader.kotlin

import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * POSTs {query, variables} as JSON; an answer that carries GraphQL "errors" goes to the error
 * listener.
 */
class GraphQLClient(val context: Context, val url: String) {
  fun request(
    query: String,
    variables: Map<String, Any>,
    headers: Map<String, String>,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
  ) {
    val body = JSONObject().put("query", query).put("variables", JSONObject(variables))
    val request = object : JsonObjectRequest(Request.Method.POST, url, body, Response.Listener { response ->
      if (response.has("errors")) {
        errorListener.onErrorResponse(VolleyError(response.get("errors").toString()))
      } else {
        listener.onResponse(response)
      }
    }, errorListener) {
      override fun getHeaders(): MutableMap<String, String> = headers.toMutableMap()
    }
    VolleySingleton.getInstance(context).addToRequestQueue(request)
  }
}
