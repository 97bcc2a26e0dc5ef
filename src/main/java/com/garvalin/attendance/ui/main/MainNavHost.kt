/*
 * Builds the main content area: a padded, full-size box holding a NavHost that starts at
 * "overview" and maps each route to a composable helper, passing along the repositories, user
 * details and the caller's MutableState holders. Several routes receive the same holder objects,
 * so a value written while one destination is shown stays visible to another after navigation. The
 * overview destination gets a view model keyed by account type and renders OverviewScreen from its
 * collected UI state.
 */
package com.garvalin.attendance.ui.main

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.model.StudentFee
import com.garvalin.attendance.data.repository.AttendanceRepository
import com.garvalin.attendance.data.repository.BiometricDeviceRepository
import com.garvalin.attendance.data.repository.FeesRepository
import com.garvalin.attendance.data.repository.StudentPaymentsRepository
import com.garvalin.attendance.data.repository.StudentsRepository
import com.garvalin.attendance.ui.overview.OverviewScreen
import com.garvalin.attendance.ui.overview.OverviewViewModel
import com.garvalin.attendance.ui.overview.OverviewViewModelFactory

@Composable
internal fun MainNavHost(
    navController: NavHostController,
    accountTypeId: String,
    attendanceRepository: AttendanceRepository,
    studentsRepository: StudentsRepository,
    userName: String,
    businessName: String,
    profileImage: String,
    onLogoutClick: () -> Unit,
    feesRepository: FeesRepository,
    context: Context,
    studentPaymentsRepository: StudentPaymentsRepository,
    biometricDeviceRepository: BiometricDeviceRepository,
    userId: String,
    selectedStudent: MutableState<StudentDto?>,
    studentToEdit: MutableState<StudentDto?>,
    selectedStudentForPayment: MutableState<StudentDto?>,
    returnToStudentsAfterPayment: MutableState<Boolean>,
    studentPaymentCourseOptions: MutableState<List<StudentFee>>,
    feesPaymentPageOpen: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    // The background comes before padding, so it fills the whole box, including the inner padding
    // area, while the NavHost content is inset by innerPadding.
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(innerPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // The graph builder is rebuilt only when one of these keys changes. The MutableState
        // holders and innerPadding are not keys, so the builder keeps the holder objects it first
        // captured, and later writes to their values still reach the destinations.
        NavHost(navController = navController, startDestination = "overview", modifier = Modifier.fillMaxSize(), builder = remember<NavGraphBuilder.() -> Unit>(accountTypeId, attendanceRepository, studentsRepository, userName, businessName, profileImage, onLogoutClick, navController, feesRepository, context, studentPaymentsRepository, biometricDeviceRepository, userId) {
            {
                // The startDestination string above must match this route exactly, or the NavHost
                // has no valid starting screen.
                composable("overview") {
                    OverviewDestination(accountTypeId = accountTypeId, attendanceRepository = attendanceRepository, studentsRepository = studentsRepository, userName = userName, businessName = businessName, profileImage = profileImage, onLogoutClick = onLogoutClick,
                    this, it)
                }
                composable("attendance") {
                    AttendanceRouteContent(accountTypeId = accountTypeId, attendanceRepository = attendanceRepository, studentsRepository = studentsRepository)
                }
                // This route gets selectedStudent, which student_details also receives, and
                // studentToEdit, which add_student also receives. It also gets
                // selectedStudentForPayment and returnToStudentsAfterPayment, which fees also
                // receives.
                composable("students") {
                    StudentsRouteContent(navController = navController, accountTypeId = accountTypeId, studentsRepository = studentsRepository, selectedStudent = selectedStudent, studentToEdit = studentToEdit, selectedStudentForPayment = selectedStudentForPayment, returnToStudentsAfterPayment = returnToStudentsAfterPayment)
                }
                composable("student_filters") {
                    StudentFiltersRouteContent(navController = navController, accountTypeId = accountTypeId, studentsRepository = studentsRepository)
                }
                composable("fees") {
                    // This route is the only one given studentPaymentCourseOptions,
                    // feesPaymentPageOpen and the Android context.
                    FeesDestination(accountTypeId = accountTypeId, feesRepository = feesRepository, context = context, navController = navController, selectedStudentForPayment = selectedStudentForPayment, studentPaymentCourseOptions = studentPaymentCourseOptions, returnToStudentsAfterPayment = returnToStudentsAfterPayment, feesPaymentPageOpen = feesPaymentPageOpen)
                }
                studentDetailsEntry(navController = navController, accountTypeId = accountTypeId, attendanceRepository = attendanceRepository, studentPaymentsRepository = studentPaymentsRepository, feesRepository = feesRepository, biometricDeviceRepository = biometricDeviceRepository, selectedStudent = selectedStudent)
                // The route holds a path argument, so navigation must fill it in, for example
                // "pay_now_web/42". payNowEntry registers "pay_now_web/{studentId}" with its argument.
                payNowEntry(navController = navController)
                // This route gets userId together with the studentToEdit holder that it shares with
                // the students route.
                addStudentEntry(accountTypeId = accountTypeId, studentsRepository = studentsRepository, userId = userId, navController = navController, studentToEdit = studentToEdit)
            }
        })
    }
}

@Composable
private fun OverviewDestination(
    accountTypeId: String,
    attendanceRepository: AttendanceRepository,
    studentsRepository: StudentsRepository,
    userName: String,
    businessName: String,
    profileImage: String,
    onLogoutClick: () -> Unit,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // The key includes the account type, so account type "3" gives "overview_3" and each account
    // type gets its own instance in the back stack entry's store. The factory runs only when no
    // instance exists yet for that key.
    val overviewViewModel: OverviewViewModel = viewModel(key = "overview_$accountTypeId", factory = OverviewViewModelFactory(attendanceRepository, studentsRepository, accountTypeId))
    // Collection follows the entry's lifecycle and pauses while the entry is below STARTED, so a
    // hidden overview stops receiving updates.
    val state by overviewViewModel.uiState.collectAsStateWithLifecycle()
    // The callbacks are remembered per view model instance, so OverviewScreen gets the same
    // objects across recompositions until the view model changes.
    OverviewScreen(state = state, userName = userName, businessName = businessName, profileImage = profileImage, onRefresh = remember(overviewViewModel) {
        OverviewRefreshAction(overviewViewModel)
    }
    , onRetry = remember(overviewViewModel) {
        OverviewRetryAction(overviewViewModel)
    }
    , onSignOutClick = onLogoutClick)
}
