/*
 * Test support: one stand-in backend (stubs/) for the whole test run, and a base class that resets
 * it, clears the stored session and cookies, and launches the real MainActivity under Robolectric.
 */
package com.garvalin.attendance

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garvalin.attendance.core.storage.SessionManager
import com.garvalin.attendance.data.remote.RetrofitClient
import com.garvalin.attendance.stub.StubBackend
import kotlinx.coroutines.runBlocking
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import java.lang.reflect.Proxy
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit

object TestBackend {
    val stub: StubBackend by lazy {
        StubBackend().start().also { System.setProperty("attendance.api.url", it.baseUrl) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    protected val backend: StubBackend get() = TestBackend.stub
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun launchApp() {
        backend.reset()
        runBlocking { SessionManager(context).clearSession() }
        RetrofitClient.clearAuthenticationCookies()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun closeApp() {
        scenario.close()
    }

    protected fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
        compose.waitUntil(timeoutMillis) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * While [block] runs, the app's HTTP calls go to [handOver] instead of OkHttp's own threads: it
     * can run each at once on the calling thread, or hold them for a test to run in the order it
     * chooses (every held call must be run before [block] ends).
     */
    protected fun withAppCalls(handOver: (Runnable) -> Unit, block: () -> Unit) {
        val api = RetrofitClient.getApiService(context)
        val handler = Proxy.getInvocationHandler(api)
        val retrofit = handler.javaClass.declaredFields.first { it.type == Retrofit::class.java }
            .apply { isAccessible = true }.get(handler) as Retrofit
        val dispatcher = (retrofit.callFactory() as OkHttpClient).dispatcher
        val executor = Dispatcher::class.java.getDeclaredField("executorServiceOrNull").apply { isAccessible = true }
        val saved = executor.get(dispatcher)
        executor.set(dispatcher, object : AbstractExecutorService() {
            override fun execute(command: Runnable) = handOver(command)
            override fun shutdown() = Unit
            override fun shutdownNow(): List<Runnable> = emptyList()
            override fun isShutdown() = false
            override fun isTerminated() = false
            override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
        })
        try {
            block()
        } finally {
            executor.set(dispatcher, saved)
        }
    }

    /** Logs in as the seeded user through the login screen and waits for the main screen. */
    protected fun logIn() {
        waitForText("Log in")
        compose.onNodeWithText("Country code").performTextInput("+91")
        compose.onNodeWithText("Phone or email").performTextInput("9876543210")
        compose.onNodeWithText("Password").performTextInput("coach123")
        compose.onNodeWithText("Log in").performClick()
        waitForText("Overview")
    }
}
