/*
 * Supplies an access token to callers, checking the JWT's expiry locally. Once it has passed, it
 * asks the GraphQL service for a new token with the refresh token and keeps that token for later
 * calls.
 */
package app.subreader.kotlin

import android.content.Context
import android.util.Base64
import com.android.volley.Response
import com.android.volley.VolleyError
import org.json.JSONObject

/**
 * Hands on the access token while its JWT "exp" lies ahead, and gets a new one with the refresh
 * token once it has passed.
 */
class Authentication(context: Context, var accessToken: String, val refreshToken: String) {
  private val graphQLClient = GraphQLClient(context, "https://api.streamvoice.example/graphql")

  fun isExpired(token: String, now: Long = System.currentTimeMillis()): Boolean {
    val expiry = try {
      // The payload is the token's middle part, decoded as URL-safe Base64 without padding; "exp"
      // is in seconds, so it is multiplied by 1000 to compare with now in milliseconds.
      val payload = String(Base64.decode(token.split(".")[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
      // A payload without "exp" uses Long.MAX_VALUE / 1000, so the multiplication cannot overflow
      // and the token never expires; a token that cannot be decoded gets 0 and counts as expired.
      JSONObject(payload).optLong("exp", Long.MAX_VALUE / 1000)
    } catch (_: Exception) {
      0L
    }
    return expiry * 1000 <= now
  }

  fun getActiveAccessToken(listener: Response.Listener<String>, errorListener: Response.ErrorListener) {
    if (!isExpired(accessToken)) {
      listener.onResponse(accessToken)
      return
    }
    graphQLClient.request(
      "mutation RefreshAccessToken(\$refreshToken: String!) {\n  refreshAccessToken(refreshToken: \$refreshToken)\n}",
      mapOf("refreshToken" to refreshToken),
      mapOf(),
      Response.Listener<JSONObject> { response ->
        val token = try {
          response.getJSONObject("data").getString("refreshAccessToken")
        } catch (exception: Exception) {
          errorListener.onErrorResponse(VolleyError(exception))
          return@Listener
        }
        accessToken = token
        listener.onResponse(token)
      },
      errorListener
    )
  }
}
