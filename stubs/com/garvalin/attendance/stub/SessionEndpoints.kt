/*
 * Stand-in backend: login and access-token refresh. Login checks the seeded user's phone or email,
 * country code and password, answers the app's LoginResponse shape and sets the refresh cookie
 * (without Secure, since the stand-in speaks plain http). refresh_token trades that cookie for a
 * new access token and rotates it.
 */
package com.garvalin.attendance.stub

private const val REFRESH_COOKIE = "__Host-refreshTkn"

internal fun StubBackend.sessionEndpoints() {
    route("POST", "login", auth = false) { call ->
        val user = data.getAsJsonObject("user")
        val login = call.str("phoneOrEmail").trim()
        val matches = when (call.str("loginType")) {
            "email" -> login.equals(user.str("email"), ignoreCase = true)
            else -> login == user.str("phone") && call.str("countryCode").trim() == user.str("countryCode")
        }
        if (!matches || call.str("password") != user.str("password")) {
            return@route fail(401, "Invalid credentials")
        }
        val userId = user.str("_id")
        val userData = user.deepCopy().apply {
            remove("password")
            add("accountType", obj("accountTypeName" to listOf("Coaching"), "accountTypeId" to data.getAsJsonObject("account")))
        }
        json(
            200,
            obj("message" to "success", "token" to issueAccessToken(userId), "userData" to userData),
            mapOf("Set-Cookie" to refreshCookie(issueRefreshToken(userId))),
        )
    }

    route("POST", "refresh_token", auth = false) { call ->
        val cookie = call.headers["cookie"].orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$REFRESH_COOKIE=") }?.substringAfter('=')
        val userId = cookie?.let { refreshTokens.remove(it) } ?: return@route fail(401, "Refresh token is not valid")
        json(
            200,
            obj("success" to true, "message" to "success", "token" to issueAccessToken(userId)),
            mapOf("Set-Cookie" to refreshCookie(issueRefreshToken(userId))),
        )
    }
}

private fun refreshCookie(value: String) = "$REFRESH_COOKIE=$value; Path=/; HttpOnly; Max-Age=2592000"
