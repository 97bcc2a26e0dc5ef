/*
 * Builds the app's Retrofit services on first request and caches them for the life of the process.
 * One service is an authenticated API service and the other is a bare upload service. The API
 * client shares one persisted cookie jar with a second, plain client that the token authenticator
 * uses for refresh, so cookies set through either client are visible to both. The cookie jar
 * exists only after getApiService has run once; until then the cookie helpers return false or do
 * nothing.
 */
package com.garvalin.attendance.data.remote

import android.content.Context
import com.garvalin.attendance.BuildConfig
import com.garvalin.attendance.core.network.AuthInterceptor
import com.garvalin.attendance.core.network.PersistentCookieJar
import com.garvalin.attendance.core.network.TokenAuthenticator
import com.garvalin.attendance.core.storage.SessionManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {

    private const val BASE_URL = "https://api.attendance.example/"

    /**
     * The API host: the JVM system property attendance.api.url when set, else BASE_URL; always
     * ends with "/" as Retrofit requires.
     */
    val baseUrl: String = System.getProperty("attendance.api.url", BASE_URL).trimEnd('/') + "/"

    /**
     * Cached instances are written only inside the synchronized getters, so each one is built at
     * most once even when first calls race.
     */
    private var apiServiceInstance: ApiService? = null

    private var presignedUploadServiceInstance: PresignedUploadService? = null

    /**
     * Created by getApiService and read by the cookie helpers below; it stays null until that
     * first call.
     */
    private var cookieJarInstance: PersistentCookieJar? = null

    @Synchronized
    fun getApiService(context: Context): ApiService {
        apiServiceInstance?.let { return it }

        // Only the application context is kept, so the cached clients never hold on to an
        // Activity.
        val appContext = context.applicationContext
        val sessionManager = SessionManager(appContext)
        val cookieJar = cookieJarInstance ?: PersistentCookieJar(appContext).also {
            cookieJarInstance = it
        }

        // In debug builds BASIC logs only request and response lines; release builds log nothing,
        // and the redacted headers are masked whenever headers are logged.
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = if (BuildConfig.DEBUG) {
                HttpLoggingInterceptor.Level.BASIC
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
            redactHeader("Authorization")
            redactHeader("Cookie")
            redactHeader("Set-Cookie")
        }

        // Separate client without the auth interceptor or authenticator, handed to the token refresh.
        val refreshClient = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // Interceptors run in the order added, so the logger sees the request after
        // AuthInterceptor has handled it. OkHttp consults the authenticator only on 401 responses.
        val mainClient = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor(AuthInterceptor(sessionManager))
            .authenticator(TokenAuthenticator(sessionManager, refreshClient))
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        val apiService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(mainClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)

        apiServiceInstance = apiService
        return apiService
    }

    @Synchronized
    fun getPresignedUploadService(): PresignedUploadService {
        presignedUploadServiceInstance?.let { return it }

        // This plain client has no cookie jar, interceptors or authenticator. baseUrl is set only
        // because Retrofit requires a base URL, since every upload call passes an absolute @Url.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PresignedUploadService::class.java)
            .also { presignedUploadServiceInstance = it }
    }

    /**
     * Returns false when no cookie jar has been created yet.
     */
    fun hasRefreshTokenCookie(): Boolean {
        return cookieJarInstance?.hasRefreshTokenCookie() == true
    }

    /**
     * Does nothing before getApiService has created the cookie jar. The stored session in
     * SessionManager is not touched.
     */
    fun clearAuthenticationCookies() {
        cookieJarInstance?.clearAllCookies()
    }
}
