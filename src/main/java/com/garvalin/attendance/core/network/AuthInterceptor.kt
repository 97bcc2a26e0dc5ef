/*
 * Adds an Accept JSON header to every outgoing request and, when the stored session holds a
 * non-blank token, a Bearer Authorization header, then hands the rebuilt request down the chain.
 * The token is read again for each request from the session flow's first value.
 */
package com.garvalin.attendance.core.network

import android.util.Log
import com.garvalin.attendance.core.storage.SessionManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Appends the saved session token, when there is one, to every request.
 */
class AuthInterceptor(
    private val sessionManager: SessionManager
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // runBlocking holds the OkHttp thread until the flow emits once; a null session and a null
        // token both give null here.
        val token = runBlocking {
            sessionManager.sessionFlow.first()?.token
        }

        val requestBuilder = originalRequest.newBuilder()
            .header("Accept", "application/json")

        // Blank tokens count as missing, so no empty Bearer value is sent.
        if (!token.isNullOrBlank()) {
            requestBuilder.header(
                name = "Authorization",
                value = "Bearer $token"
            )

            Log.d(
                "AuthInterceptor",
                "Authorization header attached. Token exists=true, length=${token.length}"
            )
        } else {
            Log.e(
                "AuthInterceptor",
                "Authorization header NOT attached. Token is missing."
            )
        }

        val finalRequest = requestBuilder.build()

        Log.d(
            "AuthInterceptor",
            "Request: ${finalRequest.method} ${finalRequest.url}"
        )

        return chain.proceed(finalRequest)
    }
}
