/*
 * Session jobs through MainActivity against the stand-in backend: start, log in, log out and the
 * access-token refresh.
 */
package com.garvalin.attendance.ui.login

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.garvalin.attendance.AppTest
import com.garvalin.attendance.MainActivity
import com.garvalin.attendance.core.storage.SessionManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test starts from a fresh launch with no stored session and no cookies, and reads the stored
 * session back through SessionManager.
 */
class SessionTest : AppTest() {

    /**
     * Blocks on the first value of sessionFlow, which is null when nothing is stored, as after a
     * failed login or a sign-out.
     */
    private fun storedSession() = runBlocking { SessionManager(context).sessionFlow.first() }

    /** Refresh is disabled while the overview loads; a click then does nothing. */
    private fun waitForOverviewLoaded() = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText("Refresh") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Closing and relaunching the activity with the saved session goes straight to Overview;
     * AppTest closes the new scenario after the test.
     */
    @Test
    fun startShowsLoginWithoutSessionAndMainScreenWithOne() {
        waitForText("Log in")
        logIn()
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForText("Overview")
        waitForText("Sign out")
    }

    @Test
    fun logInSavesTheSessionAndOpensTheMainScreen() {
        logIn()
        val session = storedSession()
        assertNotNull(session)
        // Both values come from the stub's seeded account and are kept in the stored session.
        assertEquals("acct-sunrise", session!!.accountTypeId)
        assertEquals("Sunrise Coaching Academy", session.businessName)
        // The stored token is one the stub issued at login.
        assertTrue(backend.accessTokens.containsKey(session.token))
    }

    /**
     * The phone field is left empty, so the app refuses the form itself and no /login request
     * appears in the stub's log.
     */
    @Test
    fun blankFieldIsRefusedWithoutRequest() {
        waitForText("Log in")
        compose.onNodeWithText("Country code").performTextInput("+91")
        compose.onNodeWithText("Password").performTextInput("coach123")
        compose.onNodeWithText("Log in").performClick()
        waitForText("Enter your phone number or email.")
        assertTrue(backend.requests.none { it.endsWith("/login") })
    }

    @Test
    fun wrongPasswordShowsTheRepositoryText() {
        waitForText("Log in")
        compose.onNodeWithText("Country code").performTextInput("+91")
        compose.onNodeWithText("Phone or email").performTextInput("9876543210")
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Log in").performClick()
        // The stub's refusal is shown as this text, and no session is stored.
        waitForText("Invalid login details or password.")
        assertNull(storedSession())
    }

    /**
     * With an email address, the country code can stay empty.
     */
    @Test
    fun emailLoginWorksWithoutACountryCode() {
        waitForText("Log in")
        compose.onNodeWithText("Phone or email").performTextInput("asha@sunrise-coaching.test")
        compose.onNodeWithText("Password").performTextInput("coach123")
        compose.onNodeWithText("Log in").performClick()
        waitForText("Overview")
    }

    @Test
    fun signOutClearsTheSessionAndShowsLogin() {
        logIn()
        compose.onNodeWithText("Sign out").performClick()
        waitForText("Log in")
        assertNull(storedSession())
    }

    /**
     * The overview must finish loading first, or the Refresh click is ignored; then, with access
     * tokens expired, the app gets a new token through POST /refresh_token using its cookie,
     * stores it and stays signed in.
     */
    @Test
    fun expiredTokenIsRefreshedThroughTheCookie() {
        logIn()
        waitForOverviewLoaded()
        val oldToken = storedSession()!!.token
        backend.expireAccessTokens()
        compose.onNodeWithText("Refresh").performClick()
        // Polls the stored session until its token is present and differs from the old one.
        compose.waitUntil(15_000) { storedSession()?.token.let { it != null && it != oldToken } }
        val newToken = storedSession()!!.token
        assertNotEquals(oldToken, newToken)
        assertTrue(backend.accessTokens.containsKey(newToken))
        assertTrue(backend.requests.contains("POST /refresh_token"))
        waitForText("Sign out")
    }

    /**
     * With the refresh tokens cleared as well, the refresh fails, the stored session is cleared
     * and the login screen returns.
     */
    @Test
    fun failedRefreshClearsTheSession() {
        logIn()
        waitForOverviewLoaded()
        backend.expireAccessTokens()
        backend.refreshTokens.clear()
        compose.onNodeWithText("Refresh").performClick()
        waitForText("Log in")
        assertNull(storedSession())
    }
}
