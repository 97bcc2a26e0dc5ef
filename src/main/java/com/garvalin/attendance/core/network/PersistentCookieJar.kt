/*
 * Keeps cookies in an in-memory map keyed by name, domain and path, and mirrors the whole map as a
 * JSON array in private shared preferences so the cookies survive restarts. The constructor
 * restores the unexpired entries. OkHttp then calls saveFromResponse to merge new cookies and
 * loadForRequest to pick the ones that match a URL. Every change to the map rewrites the full
 * stored array, and expired cookies are pruned before reads. A failed restore wipes both the map
 * and the stored copy.
 */
package com.garvalin.attendance.core.network

import android.content.Context
import android.util.Log
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Stores server cookies on the device so authentication still works after the
 * application is closed and opened again.
 */
class PersistentCookieJar(
    context: Context
) : CookieJar {

    private val preferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Keying by name|domain|path means a later cookie with the same three parts replaces the
     * earlier one; a renewed refresh token overwrites its old value instead of adding a second
     * entry.
     */
    private val cookieStore = ConcurrentHashMap<String, Cookie>()

    init {
        loadCookiesFromStorage()
    }

    override fun saveFromResponse(
        url: HttpUrl,
        cookies: List<Cookie>
    ) {
        val currentTime = System.currentTimeMillis()

        cookies.forEach { cookie ->
            val key = createCookieKey(cookie)

            // A cookie whose expiry has already passed removes any stored match instead of being
            // kept, which is how a server deletes a cookie.
            if (cookie.expiresAt <= currentTime) {
                cookieStore.remove(key)
            } else {
                cookieStore[key] = cookie
            }

            if (cookie.name == "__Host-refreshTkn") {
                Log.d(TAG, "Refresh-token cookie saved successfully.")
            }
        }

        // The prune saves on its own when something expired, so storage can be written twice in
        // one call; the final save always runs to record the merged cookies.
        removeExpiredCookies()
        saveCookiesToStorage()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        removeExpiredCookies()

        // Cookie.matches checks the domain, path and secure rules against the URL, so only cookies
        // that apply to this request are returned.
        val validCookies = cookieStore.values
            .filter { cookie -> cookie.matches(url) }

        val hasRefreshTokenCookie = validCookies.any { cookie ->
            cookie.name == "__Host-refreshTkn"
        }

        if (hasRefreshTokenCookie) {
            Log.d(TAG, "Refresh-token cookie attached to request.")
        }

        return validCookies
    }

    fun hasRefreshTokenCookie(): Boolean {
        removeExpiredCookies()

        return cookieStore.values.any { cookie ->
            cookie.name == "__Host-refreshTkn"
        }
    }

    fun clearAllCookies() {
        cookieStore.clear()

        preferences.edit()
            .remove(COOKIES_KEY)
            .apply()

        Log.d(TAG, "All authentication cookies cleared.")
    }

    private fun createCookieKey(cookie: Cookie): String {
        return "${cookie.name}|${cookie.domain}|${cookie.path}"
    }

    /**
     * Keys are collected first and removed afterward, and storage is rewritten only when at least
     * one cookie was dropped.
     */
    private fun removeExpiredCookies() {
        val currentTime = System.currentTimeMillis()

        val expiredKeys = cookieStore.filterValues { cookie ->
            cookie.expiresAt <= currentTime
        }.keys.toList()

        if (expiredKeys.isNotEmpty()) {
            expiredKeys.forEach { key ->
                cookieStore.remove(key)
            }

            saveCookiesToStorage()
        }
    }

    private fun saveCookiesToStorage() {
        try {
            val jsonArray = JSONArray()

            cookieStore.values.forEach { cookie ->
                val jsonObject = JSONObject().apply {
                    put("name", cookie.name)
                    put("value", cookie.value)
                    put("expiresAt", cookie.expiresAt)
                    put("domain", cookie.domain)
                    put("path", cookie.path)
                    put("secure", cookie.secure)
                    put("httpOnly", cookie.httpOnly)
                    put("hostOnly", cookie.hostOnly)
                }

                jsonArray.put(jsonObject)
            }

            preferences.edit()
                .putString(COOKIES_KEY, jsonArray.toString())
                .apply()
        } catch (exception: Exception) {
            Log.e(TAG, "Unable to save cookies.", exception)
        }
    }

    private fun loadCookiesFromStorage() {
        val savedCookies = preferences.getString(COOKIES_KEY, null) ?: return

        try {
            val jsonArray = JSONArray(savedCookies)

            for (index in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(index)

                // Expiry is read before the other fields so stale entries are skipped without
                // building a cookie; they leave storage at the next save.
                val expiresAt = jsonObject.getLong("expiresAt")

                if (expiresAt <= System.currentTimeMillis()) {
                    continue
                }

                val name = jsonObject.getString("name")
                val value = jsonObject.getString("value")
                val domain = jsonObject.getString("domain")
                val path = jsonObject.getString("path")
                val secure = jsonObject.optBoolean("secure", false)
                val httpOnly = jsonObject.optBoolean("httpOnly", false)
                val hostOnly = jsonObject.optBoolean("hostOnly", false)

                val cookieBuilder = Cookie.Builder()
                    .name(name)
                    .value(value)
                    .path(path)
                    .expiresAt(expiresAt)

                // A host-only cookie is rebuilt with hostOnlyDomain so it still matches only that
                // exact host, not its subdomains.
                if (hostOnly) {
                    cookieBuilder.hostOnlyDomain(domain)
                } else {
                    cookieBuilder.domain(domain)
                }

                if (secure) {
                    cookieBuilder.secure()
                }

                if (httpOnly) {
                    cookieBuilder.httpOnly()
                }

                val cookie = cookieBuilder.build()
                cookieStore[createCookieKey(cookie)] = cookie
            }

            Log.d(TAG, "${cookieStore.size} cookies restored.")
        } catch (exception: Exception) {
            Log.e(TAG, "Unable to restore cookies.", exception)
            // Any malformed entry, such as one with no name field, aborts the whole restore and
            // clears the cookies loaded so far as well as the stored JSON.
            clearAllCookies()
        }
    }

    companion object {
        private const val TAG = "PersistentCookieJar"
        private const val PREFS_NAME = "chatb_auth_cookies"
        private const val COOKIES_KEY = "saved_cookies"
    }
}
