/*
 * Answers a 401 from the API by renewing the access token. A request that carried a Bearer token
 * and was not already retried is sent again with the stored token when another request has renewed
 * it meanwhile; otherwise the refresh cookie in the shared jar is posted to refresh_token through
 * the plain refresh client, the new token is stored and the request is retried with it. With no
 * refresh cookie or a failed refresh the stored session is cleared, which brings back the login
 * screen, and the 401 is passed on.
 */
package com.garvalin.attendance.core.network

import android.util.Log
import com.garvalin.attendance.core.storage.SessionManager
import com.garvalin.attendance.data.remote.RetrofitClient
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

class TokenAuthenticator(
    private val sessionManager: SessionManager,
    private val refreshClient: OkHttpClient
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        val failedHeader = response.request.header("Authorization")
        // Login and other requests sent without a token, and a retry that failed again, end here.
        if (failedHeader == null || !failedHeader.startsWith("Bearer ") || response.priorResponse != null) {
            return null
        }
        val failedToken = failedHeader.removePrefix("Bearer ").trim()

        // One refresh at a time: requests that fail together wait here and then pick up the token
        // the first one stored.
        synchronized(this) {
            val storedToken = runBlocking { sessionManager.getAccessToken() }
            if (!storedToken.isNullOrBlank() && storedToken != failedToken) {
                return response.request.withToken(storedToken)
            }

            if (!RetrofitClient.hasRefreshTokenCookie()) {
                Log.e(TAG, "No refresh-token cookie; session cleared.")
                runBlocking { sessionManager.clearSession() }
                return null
            }

            val newToken = refreshAccessToken()
            if (newToken.isNullOrBlank()) {
                Log.e(TAG, "Token refresh failed; session cleared.")
                runBlocking { sessionManager.clearSession() }
                return null
            }

            runBlocking { sessionManager.updateAccessToken(newToken) }
            return response.request.withToken(newToken)
        }
    }

    /**
     * Posts to refresh_token with the cookie jar supplying the refresh cookie, and returns the
     * token of the reply, or null when the call fails or the reply has none.
     */
    private fun refreshAccessToken(): String? {
        val request = Request.Builder()
            .url(RetrofitClient.baseUrl + "refresh_token")
            .header("Accept", "application/json")
            .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        return try {
            refreshClient.newCall(request).execute().use { reply ->
                val body = reply.body?.string()
                if (!reply.isSuccessful || body.isNullOrBlank()) {
                    null
                } else {
                    val token = JsonParser.parseString(body).asJsonObject.get("token")
                    if (token == null || token.isJsonNull) null else token.asString
                }
            }
        } catch (exception: Exception) {
            Log.e(TAG, "Token refresh request failed.", exception)
            null
        }
    }

    // Set here, because OkHttp's follow-up requests skip the application interceptors.
    private fun Request.withToken(token: String): Request =
        newBuilder().header("Authorization", "Bearer $token").build()

    private companion object {
        const val TAG = "TokenAuthenticator"
    }
}
