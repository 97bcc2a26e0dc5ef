/*
 * Holds a fixed status bar colour and a loading screen that shows a centred spinner over the theme
 * background.
 *
 * Sets up the activity's window so that it draws behind the system bars, with a transparent status
 * bar showing light icons and a bright navigation bar showing dark icons. It then hosts a Compose
 * tree that paints a coloured backdrop behind the status bar. ChatBAttendanceRoot builds the
 * session manager, API service and repositories once. It then chooses a loading, login or main
 * screen from the session state that SessionManager emits. Logging out only calls the auth
 * repository, and the visible screen changes only when the session flow emits a new state.
 */
package com.garvalin.attendance

import android.graphics.Color as AndroidColor
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvalin.attendance.core.storage.SessionManager
import com.garvalin.attendance.data.remote.RetrofitClient
import com.garvalin.attendance.data.repository.AttendanceRepository
import com.garvalin.attendance.data.repository.AuthRepository
import com.garvalin.attendance.data.repository.BiometricDeviceRepository
import com.garvalin.attendance.data.repository.FeesRepository
import com.garvalin.attendance.data.repository.StudentPaymentsRepository
import com.garvalin.attendance.data.repository.StudentsRepository
import com.garvalin.attendance.ui.login.LoginScreen
import com.garvalin.attendance.ui.login.LoginUiState
import com.garvalin.attendance.ui.login.LoginViewModel
import com.garvalin.attendance.ui.login.LoginViewModelFactory
import com.garvalin.attendance.ui.main.MainScreen
import com.garvalin.attendance.ui.theme.ChatBAttendanceAppTheme
import com.garvalin.attendance.ui.theme.appPrimary
import kotlinx.coroutines.launch

private val ChatBStatusBarColor = Color(9, 62, 37)

@Composable
private fun AppLoadingScreen() {
    // Fills the whole screen with the theme background so nothing behind shows while the spinner
    // is visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        // Tinted with the app's primary colour instead of the theme default.
        CircularProgressIndicator(color = appPrimary)
    }
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ─── Edge-to-edge setup ───────────────────────────────────────────────
        // SystemBarStyle.dark(0) → transparent status bar, light (white) icons.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(
                android.graphics.Color.WHITE,
                android.graphics.Color.WHITE,
            ),
        )
        // ─── Explicit bar colour enforcement ─────────────────────────────────
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // With ADJUST_RESIZE the window shrinks when the soft keyboard opens, so the login fields
        // and other inputs move up instead of being covered.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // The status bar stays transparent so that the outer Compose Box's ChatBStatusBarColor
        // background shows through it.
        window.statusBarColor = android.graphics.Color.TRANSPARENT

// FORCE WHITE CONTENT
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // false selects light-coloured status bar icons, meant to sit on the dark backdrop painted
        // below.
        controller.isAppearanceLightStatusBars = false

// CLEAR LIGHT STATUS BAR FLAG
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        // -----------------------------
        // NAVIGATION BAR LOGIC
        // -----------------------------
        val navBarColor = AndroidColor.rgb(254, 249, 255)

        // The navigation bar gets the same bright tint as the divider set below, so it looks like
        // one unbroken strip.
        @Suppress("DEPRECATION")
        window.navigationBarColor = navBarColor

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Without this, Android 10 and later can lay a translucent scrim over the navigation
            // bar, and the exact tint set above would not show.
            window.isNavigationBarContrastEnforced = false
            @Suppress("DEPRECATION")
            window.navigationBarDividerColor = navBarColor
        }

// FORCE DARK ICONS (since background is bright)
        controller.isAppearanceLightNavigationBars = true
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        // Everything inside setContent recomposes as state changes, while the window setup above
        // runs once per onCreate.
        setContent {
            ChatBAttendanceAppTheme {
                // ── Bar appearance lock ───────────────────────────────────────
                // Runs after every recomposition to keep white status bar icons.
                SideEffect {
                    // SideEffect runs after every successful recomposition, so the light-icon
                    // setting is applied again each time and overrides any change made elsewhere
                    // during composition.
                    val rootController = WindowInsetsControllerCompat(window, window.decorView)
                    rootController.isAppearanceLightStatusBars = false   // white icons on dark status bar
                    @Suppress("DEPRECATION")
                    window.decorView.systemUiVisibility =
                        window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }

                // ── Status bar backdrop ───────────────────────────────────────
                // The status bar is transparent, so the outer Box paints the
                // status bar color behind it. statusBarsPadding() on the inner Box
                // then lifts the content back out of the status bar zone.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ChatBStatusBarColor)
                ) {
                    // statusBarsPadding insets this Box by the status bar height. That leaves only
                    // that strip of the outer Box's colour visible, and the theme background
                    // covers the rest.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .statusBarsPadding()
                            .background(MaterialTheme.colorScheme.background),
                    ) {
                        ChatBAttendanceRoot()
                    }
                }
            }
        }
    }

    @Composable
    private fun ChatBAttendanceRoot() {
        // Coroutines launched from this scope are cancelled when ChatBAttendanceRoot leaves the
        // composition.
        val scope = rememberCoroutineScope()
        // Each remember block builds its object once per composition of this function and reuses
        // it on recomposition. After activity recreation, new instances are built.
        val sessionManager = remember { SessionManager(applicationContext) }
        val apiService = remember { RetrofitClient.getApiService(applicationContext) }
        val authRepository = remember { AuthRepository(apiService, sessionManager) }
        // Only StudentsRepository also receives the presigned upload service. The other
        // repositories share the single apiService.
        val studentsRepository = remember {
            StudentsRepository(
                apiService = apiService,
                presignedUploadService = RetrofitClient.getPresignedUploadService(),
            )
        }
        val attendanceRepository = remember { AttendanceRepository(apiService) }
        val studentPaymentsRepository = remember { StudentPaymentsRepository(apiService) }
        val biometricDeviceRepository = remember { BiometricDeviceRepository(apiService) }
        val feesRepository = remember { FeesRepository(apiService) }
        // viewModel() keeps the same LoginViewModel across configuration changes. The factory is
        // only consulted when no instance exists yet.
        val loginVm: LoginViewModel = viewModel(
            factory = LoginViewModelFactory(authRepository),
        )
        // Every new LoginUiState emitted by the view model recomposes the login screen with the
        // latest field values.
        val loginUi by loginVm.uiState.collectAsState()
        // Until the session flow emits its first value, appSession stays Loading. The collection
        // restarts only if sessionManager changes, and remember keeps it stable.
        val appSession by produceState<AppSessionState>(
            initialValue = AppSessionState.Loading,
            key1 = sessionManager,
        ) {
            sessionManager.appSessionStateFlow.collect { state ->
                value = state
            }
        }
        // The screen shown depends only on appSession. A successful login takes the user into
        // MainScreen only once the session flow emits LoggedIn.
        when (appSession) {
            AppSessionState.Loading -> AppLoadingScreen()
            AppSessionState.LoggedOut -> LoginScreen(
                uiState = loginUi,
                onCountryCodeChange = loginVm::onCountryCodeChange,
                onPhoneOrEmailChange = loginVm::onPhoneOrEmailChange,
                onPasswordChange = loginVm::onPasswordChange,
                onTogglePassword = loginVm::togglePasswordVisibility,
                onLoginClick = loginVm::login,
                onLoginSuccessAcknowledged = loginVm::acknowledgeLoginSuccess,
            )
            is AppSessionState.LoggedIn -> {
                // An explicit cast is needed because appSession is a delegated property, and
                // Kotlin does not smart-cast delegated properties after an is check.
                val session = (appSession as AppSessionState.LoggedIn).session
                // MainScreen gets plain session fields and the shared repositories, so every tab
                // uses the same apiService instances created above.
                MainScreen(
                    accountTypeId = session.accountTypeId,
                    userId = session.userId,
                    userName = session.userName,
                    businessName = session.businessName,
                    profileImage = session.profileImage,
                    studentsRepository = studentsRepository,
                    attendanceRepository = attendanceRepository,
                    studentPaymentsRepository = studentPaymentsRepository,
                    biometricDeviceRepository = biometricDeviceRepository,
                    feesRepository = feesRepository,
                    onLogoutClick = {
                        scope.launch {
                            // logout runs in the composition scope. This callback never sets
                            // appSession itself, so the switch back to the login screen depends on
                            // the session flow emitting LoggedOut.
                            authRepository.logout()
                        }
                    },
                )
            }
        }
    }
}
