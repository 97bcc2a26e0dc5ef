/*
 * Hosts the signed-in main area: a Scaffold whose bottom bar switches between four tab routes, and
 * the NavHost in MainNavHost that maps every route to its screen. The user details and repositories passed in go
 * straight down to the screens. MainScreen itself keeps only a few remembered values, which carry
 * a chosen student, the payment return flag and the fees payment-page flag from one destination
 * to the next. Screen callbacks write that shared state first and then navigate, so the
 * destination reads it when it composes. Student details, add student, filters and pay-now are
 * full-screen flows that hide the bottom bar and close back to the students or fees tab.
 */
package com.garvalin.attendance.ui.main

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.model.StudentFee
import com.garvalin.attendance.data.repository.AttendanceRepository
import com.garvalin.attendance.data.repository.BiometricDeviceRepository
import com.garvalin.attendance.data.repository.FeesRepository
import com.garvalin.attendance.data.repository.StudentPaymentsRepository
import com.garvalin.attendance.data.repository.StudentsRepository

/**
 * Each route string is both a NavHost destination key and a value compared against the current
 * route to decide bottom-bar visibility, so a rename must keep both uses in step.
 */
private const val ROUTE_OVERVIEW = "overview"
private const val ROUTE_ATTENDANCE = "attendance"
private const val ROUTE_STUDENTS = "students"
private const val ROUTE_FEES = "fees"
private const val ROUTE_STUDENT_DETAILS = "student_details"
private const val ROUTE_ADD_STUDENT = "add_student"
/**
 * A route template with one path argument. The current destination reports this template text as
 * its route, which is why the bottom-bar check can compare against it directly.
 */
private const val ROUTE_PAY_NOW_WEB = "pay_now_web/{studentId}"
/**
 * Must match the placeholder name inside ROUTE_PAY_NOW_WEB, because the checkout destination reads
 * its argument by this key.
 */
private const val ARG_STUDENT_ID = "studentId"
private const val ROUTE_STUDENT_FILTERS = "student_filters"

internal val mainNavigationItems = listOf(
    MainNavigationItem(
        route = ROUTE_OVERVIEW,
        title = "Overview",
        icon = Icons.Default.Dashboard
    ),
    MainNavigationItem(
        route = ROUTE_ATTENDANCE,
        title = "Attendance",
        icon = Icons.Default.FactCheck
    ),
    MainNavigationItem(
        route = ROUTE_STUDENTS,
        title = "Students",
        icon = Icons.Default.Groups
    ),
    MainNavigationItem(
        route = ROUTE_FEES,
        title = "Fees",
        icon = Icons.Default.AccountBalanceWallet
    )
)

/**
 * Uri.encode percent-encodes everything except letters, digits and a few unreserved marks. An id
 * such as "a/b" becomes "a%2Fb", so it stays one path segment that the {studentId} placeholder
 * captures whole.
 */
internal fun buildPayNowRoute(studentId: String): String = "pay_now_web/${Uri.encode(studentId)}"

/**
 * Nothing here loads data. It routes the caller's identity values and repositories to the screen
 * for the active destination, and the overview's sign-out calls onLogoutClick.
 */
@Composable
fun MainScreen(
    userId: String,
    userName: String,
    businessName: String,
    profileImage: String,
    accountTypeId: String,
    studentsRepository: StudentsRepository,
    attendanceRepository: AttendanceRepository,
    studentPaymentsRepository: StudentPaymentsRepository,
    biometricDeviceRepository: BiometricDeviceRepository,
    feesRepository: FeesRepository,
    onLogoutClick: () -> Unit
) {
    // Remembered, so the back stack survives recomposition; every navigate call below goes through
    // this controller.
    val navController = rememberNavController()
    val context = LocalContext.current
    // The student shown on the details route. It is set before navigating there from the students
    // list, and by Record payment there. Like the values below, it is a remembered MutableState
    // holder handed to the routes, so it lasts across recompositions but is not restored if the
    // activity is recreated.
    val selectedStudent = remember { mutableStateOf<StudentDto?>(null) }
    // Handed to the add-student screen: cleared to null before an add so that screen starts
    // empty, and set to the student before an edit.
    val studentToEdit = remember { mutableStateOf<StudentDto?>(null) }
    // Written by the fees screen through onPaymentPageOpenChanged. It only matters while the
    // current route is fees.
    val feesPaymentPageOpen = remember { mutableStateOf(false) }
    // The student whose payment the fees route opens, written by Record payment on the students list.
    val selectedStudentForPayment = remember { mutableStateOf<StudentDto?>(null) }
    // True when the fees route was opened from the students list to record a payment. Going back
    // from fees, or a student with no courses, resets it.
    val returnToStudentsAfterPayment = remember { mutableStateOf(false) }
    // Starts empty. The fees route fills it with the paying student's courses for the fees screen.
    val studentPaymentCourseOptions = remember { mutableStateOf<List<StudentFee>>(emptyList()) }
    // Observed as state, so currentRoute and showBottomBar recompute after every navigation.
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    // Null before the graph has a destination. Null matches none of the hidden routes, so the bar
    // shows in that case.
    val currentRoute = currentBackStackEntry?.destination?.route
    // The bottom bar is hidden on full-screen flows and while the fees payment page is open.
    val showBottomBar =
        currentRoute != ROUTE_STUDENT_DETAILS &&
            currentRoute != ROUTE_ADD_STUDENT &&
            currentRoute != ROUTE_STUDENT_FILTERS &&
            currentRoute != ROUTE_PAY_NOW_WEB &&
                (currentRoute != ROUTE_FEES || !feesPaymentPageOpen.value)
    // The bottom-bar slot reads showBottomBar, so the bar appears or disappears as the route or
    // the fees flag changes.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            if (showBottomBar) {
                // Given the current route, and reports the route of a tapped tab back through
                // onNavigate.
                MainBottomNavigation(
                    currentRoute = currentRoute,
                    onNavigate = { route ->
                        navController.navigate(route) {
                            // Popping to the start destination keeps the stack at overview plus
                            // one tab. For example, overview, students, student_details becomes
                            // overview, fees when Fees is tapped.
                            popUpTo(navController.graph.findStartDestination().id) {
                                // The popped entries are saved, so restoreState can bring them
                                // back when that tab is chosen again.
                                saveState = true
                            }
                            // Tapping the tab already on top reuses its entry instead of stacking
                            // a copy.
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                )
            }
        }
    ) { padding ->
        // Every route is declared in MainNavHost, inset by the Scaffold's padding so no
        // content sits under the bottom bar.
        MainNavHost(
            navController = navController,
            accountTypeId = accountTypeId,
            attendanceRepository = attendanceRepository,
            studentsRepository = studentsRepository,
            userName = userName,
            businessName = businessName,
            profileImage = profileImage,
            onLogoutClick = onLogoutClick,
            feesRepository = feesRepository,
            context = context,
            studentPaymentsRepository = studentPaymentsRepository,
            biometricDeviceRepository = biometricDeviceRepository,
            userId = userId,
            selectedStudent = selectedStudent,
            studentToEdit = studentToEdit,
            selectedStudentForPayment = selectedStudentForPayment,
            returnToStudentsAfterPayment = returnToStudentsAfterPayment,
            studentPaymentCourseOptions = studentPaymentCourseOptions,
            feesPaymentPageOpen = feesPaymentPageOpen,
            innerPadding = padding
        )
    }
}
