/*
 * Hosts the signed-in main area: a Scaffold whose bottom bar switches between four tab routes, and
 * a NavHost that maps every route to its screen. The user details and repositories passed in go
 * straight down to the screens. MainScreen itself keeps only a few remembered values, which carry
 * a chosen student, the checkout return target and the fees payment-page flag from one destination
 * to the next. Screen callbacks write that shared state first and then navigate, so the
 * destination reads it when it composes. Student details, add student, filters and checkout are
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

private val mainNavigationItems = listOf(
    MainNavigationItem(
        route = ROUTE_OVERVIEW,
        label = "Overview",
        icon = Icons.Default.Dashboard
    ),
    MainNavigationItem(
        route = ROUTE_ATTENDANCE,
        label = "Attendance",
        icon = Icons.Default.FactCheck
    ),
    MainNavigationItem(
        route = ROUTE_STUDENTS,
        label = "Students",
        icon = Icons.Default.Groups
    ),
    MainNavigationItem(
        route = ROUTE_FEES,
        label = "Fees",
        icon = Icons.Default.AccountBalanceWallet
    )
)

/**
 * Uri.encode percent-encodes everything except letters, digits and a few unreserved marks. An id
 * such as "a/b" becomes "a%2Fb", so it stays one path segment that the {studentId} placeholder
 * captures whole.
 */
private fun buildPayNowRoute(studentId: String): String = "pay_now_web/${Uri.encode(studentId)}"

/**
 * Nothing here loads data. It routes the caller's identity values and repositories to the screen
 * for the active destination, and every top bar calls the same onLogoutClick.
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
    // list or the fees dashboard, replaced by edits on the details screen, and set to the new
    // student after an add. It is also the second checkout candidate. Like the values below, it
    // uses remember, so it lasts across recompositions but is not restored if the activity is
    // recreated.
    var selectedStudent by remember { mutableStateOf<StudentDto?>(null) }
    // Handed to the add-student screen, and cleared to null before each visit so that screen
    // starts empty.
    var studentToEdit by remember { mutableStateOf<StudentDto?>(null) }
    // Written by the fees dashboard through onOpenPaymentPageChange and cleared when filters open
    // fees registration. It only matters while the current route is fees.
    var feesPaymentPageOpen by remember { mutableStateOf(false) }
    // The preferred checkout candidate, written just before every navigation to the pay-now route.
    var selectedStudentForPayment by remember { mutableStateOf<StudentDto?>(null) }
    // Chooses where checkout goes back to. It is true when checkout was opened from a registration
    // screen, returning to students. It is false when opened from the fees dashboard, returning to
    // fees.
    var returnToStudentsAfterPayment by remember { mutableStateOf(false) }
    // Starts empty. The same list is given to checkout as both its course options and its courses.
    var studentPaymentCourseOptions by remember { mutableStateOf<List<StudentFee>>(emptyList()) }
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
                (currentRoute != ROUTE_FEES || !feesPaymentPageOpen)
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
            NavHost(
                navController = navController,
                startDestination = ROUTE_OVERVIEW,
                modifier = Modifier
                    .fillMaxSize()
                ) {
                    // The start destination, and the entry every tab navigation pops back to.
                    composable(ROUTE_OVERVIEW) {
                        OverviewHomeScreen(
                            userName = userName,
                            businessName = businessName,
                            profileImage = profileImage,
                            onLogoutClick = onLogoutClick,
                            accountTypeId = accountTypeId,
                            attendanceRepository = attendanceRepository,
                            studentsRepository = studentsRepository
                        )
                    }
                    composable(ROUTE_ATTENDANCE) {
                        AttendanceScreen(
                            accountTypeId = accountTypeId,
                            attendanceRepository = attendanceRepository,
                            studentsRepository = studentsRepository,
                            businessName = businessName,
                            user = userName,
                            profileImage = profileImage,
                            onLogoutClick = onLogoutClick
                        )
                    }
                    // The hub for the full-screen student flows. Each callback writes shared state
                    // before navigating, so the target route finds it when it composes.
                    composable(ROUTE_STUDENTS) {
                        StudentsOverviewScreen(
                            studentsRepository = studentsRepository,
                            accountTypeId = accountTypeId,
                            user = userName,
                            businessName = businessName,
                            profileImage = profileImage,
                            onLogoutClick = onLogoutClick,
                            onStudentClick = { student ->
                                selectedStudent = student
                                navController.navigate(ROUTE_STUDENT_DETAILS) {
                                    // Single-top stops a quick double tap from pushing two details
                                    // entries.
                                    launchSingleTop = true
                                }
                            },
                            onAddStudentClick = {
                                studentToEdit = null
                                navController.navigate(ROUTE_ADD_STUDENT) {
                                    // The same single-top guard, applied to the add route.
                                    launchSingleTop = true
                                }
                            },
                            onOpenFiltersClick = {
                                navController.navigate(ROUTE_STUDENT_FILTERS) {
                                    launchSingleTop = true
                                }
                            }
                        )
                    }
                    // Fees tab. The dashboard's payment page is internal to it; its open state is
                    // mirrored into feesPaymentPageOpen only to hide the bottom bar.
                    composable(ROUTE_FEES) {
                        FeesDashboardScreen(
                            user = userName,
                            businessName = businessName,
                            profileImage = profileImage,
                            accountTypeId = accountTypeId,
                            feesRepository = feesRepository,
                            studentsRepository = studentsRepository,
                            studentPaymentsRepository = studentPaymentsRepository,
                            biometricDeviceRepository = biometricDeviceRepository,
                            onLogoutClick = onLogoutClick,
                            onOpenPaymentPageChange = { open ->
                                feesPaymentPageOpen = open
                            },
                            onOpenStudentRegistration = { student ->
                                selectedStudent = student
                                navController.navigate(ROUTE_STUDENT_DETAILS) {
                                    // Opens the same details route the students list uses, showing
                                    // the student the dashboard picked.
                                    launchSingleTop = true
                                }
                            },
                            onPayNowRequested = { student ->
                                selectedStudentForPayment = student
                                returnToStudentsAfterPayment = false
                                navController.navigate(ROUTE_PAY_NOW_WEB) {
                                    // returnToStudentsAfterPayment was just set to false, so going
                                    // back from this checkout lands on fees.
                                    launchSingleTop = true
                                    // A non-inclusive pop to students removes any entries above
                                    // the students entry when that entry is on the back stack, and
                                    // keeps students itself.
                                    popUpTo(ROUTE_STUDENTS) { inclusive = false }
                                }
                            }
                        )
                    }
                    // Details stacks two full-size columns in one Box: a top-bar layer and the
                    // registration content.
                    composable(ROUTE_STUDENT_DETAILS) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(MaterialTheme.colorScheme.background)
                        ) {
                            // zIndex 1 draws the top-bar layer above the content column.
                            Column(
                                modifier = Modifier
                                    .matchParentSize()
                                    .zIndex(1f)
                            ) {
                                AttendanceTopBar(
                                    businessName = businessName,
                                    user = userName,
                                    profileImage = profileImage,
                                    onLogoutClick = onLogoutClick
                                )
                            }
                            // The top 116 dp are padded away so the registration content starts
                            // under the bar layer's area instead of behind it.
                            Column(
                                modifier = Modifier
                                    .matchParentSize()
                                    .padding(top = 116.dp)
                            ) {
                                // Shows selectedStudent. onStudentUpdated writes edits back, so a
                                // later checkout fallback or revisit sees the current copy.
                                StudentRegistrationScreen(
                                    student = selectedStudent,
                                    registrationMode = "student",
                                    accountTypeId = accountTypeId,
                                    onBack = {
                                        navController.navigate(ROUTE_STUDENTS) {
                                            // Going back pops the details entry and reuses
                                            // students: overview, students, student_details
                                            // becomes overview, students.
                                            popUpTo(ROUTE_STUDENTS) { inclusive = false }
                                            launchSingleTop = true
                                        }
                                    },
                                    onStudentUpdated = { updated ->
                                        selectedStudent = updated
                                    },
                                    onPayNow = { student ->
                                        selectedStudentForPayment = student
                                        returnToStudentsAfterPayment = true
                                        navController.navigate(ROUTE_PAY_NOW_WEB) {
                                            // Together with the pop below, overview, students,
                                            // student_details becomes overview, students, pay_now,
                                            // so details is not left behind checkout.
                                            launchSingleTop = true
                                            popUpTo(ROUTE_STUDENTS) { inclusive = false }
                                        }
                                    },
                                    isEmbeddedInStudentsFlow = true
                                )
                            }
                        }
                    }
                    // Checkout reads the studentId argument and accepts a student only when its id
                    // equals that argument. It tries selectedStudentForPayment first, then
                    // selectedStudent.
                    composable(ROUTE_PAY_NOW_WEB) { backStackEntry ->
                        val selectedStudentId = backStackEntry.arguments?.getString(ARG_STUDENT_ID)
                        // listOfNotNull drops unset candidates. If both are null, or no id
                        // matches, the result is null and the fallback card shows. For example,
                        // with payment student "s1", selected student "s2" and argument "s2", the
                        // selected student is used.
                        val paymentStudent =
                            listOfNotNull(selectedStudentForPayment, selectedStudent)
                                .firstOrNull { it.id == selectedStudentId }

                        when {
                            paymentStudent != null -> {
                                StudentPaymentCheckoutHost(
                                    student = paymentStudent,
                                    accountTypeId = accountTypeId,
                                    feesRepository = feesRepository,
                                    studentPaymentsRepository = studentPaymentsRepository,
                                    biometricDeviceRepository = biometricDeviceRepository,
                                    paymentCourseOptions = studentPaymentCourseOptions,
                                    paymentCourses = studentPaymentCourseOptions,
                                    onBack = {
                                        val targetRoute =
                                            if (returnToStudentsAfterPayment) ROUTE_STUDENTS else ROUTE_FEES

                                        navController.navigate(targetRoute) {
                                            // Pops checkout back to the existing target entry and
                                            // reuses it. From the students flow, overview,
                                            // students, pay_now becomes overview, students.
                                            popUpTo(targetRoute) { inclusive = false }
                                            launchSingleTop = true
                                        }
                                    },
                                    onPaymentStatusChanged = { paidSuccessfully ->
                                        if (paidSuccessfully && returnToStudentsAfterPayment) {
                                            // Checkout leaves on its own only after a successful
                                            // payment that started from a registration screen. A
                                            // payment started from fees stays on checkout until
                                            // onBack.
                                            navController.navigate(ROUTE_STUDENTS) {
                                                popUpTo(ROUTE_STUDENTS) { inclusive = false }
                                                launchSingleTop = true
                                            }
                                        }
                                    }
                                )
                            }

                            else -> {
                                // Shown when no candidate matches: the top bar, a 24 dp gap, then
                                // a centered card asking the user to reopen checkout.
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(Color(0xFFF8FAFC))
                                ) {
                                    AttendanceTopBar(
                                        businessName = businessName,
                                        user = userName,
                                        profileImage = profileImage,
                                        onLogoutClick = onLogoutClick
                                    )
                                    Spacer(modifier = Modifier.height(24.dp))
                                    Box(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .padding(20.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        StateMessageCard(
                                            title = "Student unavailable",
                                            subtitle = "Open checkout from a student registration or fee record again."
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Uses the same two-layer layout as details, but shows studentToEdit instead
                    // of selectedStudent.
                    composable(ROUTE_ADD_STUDENT) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(MaterialTheme.colorScheme.background)
                        ) {
                            Column(
                                modifier = Modifier
                                    .matchParentSize()
                                    .zIndex(1f)
                            ) {
                                AttendanceTopBar(
                                    businessName = businessName,
                                    user = userName,
                                    profileImage = profileImage,
                                    onLogoutClick = onLogoutClick
                                )
                            }
                            Column(
                                modifier = Modifier
                                    .matchParentSize()
                                    .padding(top = 116.dp)
                            ) {
                                StudentRegistrationScreen(
                                    student = studentToEdit,
                                    registrationMode = "student",
                                    accountTypeId = accountTypeId,
                                    onBack = {
                                        navController.navigate(ROUTE_STUDENTS) {
                                            // Cancelling pops the add entry and reuses the
                                            // existing students entry.
                                            popUpTo(ROUTE_STUDENTS) { inclusive = false }
                                            launchSingleTop = true
                                        }
                                    },
                                    onStudentSaved = { saved ->
                                        selectedStudent = saved
                                        navController.navigate(ROUTE_STUDENTS) {
                                            // onStudentSaved has just stored the saved student in
                                            // selectedStudent. This pops the add entry and returns
                                            // to students.
                                            popUpTo(ROUTE_STUDENTS) { inclusive = false }
                                            launchSingleTop = true
                                        }
                                    },
                                    onPayNow = { student ->
                                        selectedStudentForPayment = student
                                        returnToStudentsAfterPayment = true
                                        navController.navigate(ROUTE_PAY_NOW_WEB) {
                                            // Pay-now from the add flow also pops back to students
                                            // first, so the add entry is not left behind checkout,
                                            // and going back returns to students.
                                            launchSingleTop = true
                                            popUpTo(ROUTE_STUDENTS) { inclusive = false }
                                        }
                                    },
                                    isEmbeddedInStudentsFlow = true
                                )
                            }
                        }
                    }
                    // Filters can leave either to the students tab or to fees registration.
                    composable(ROUTE_STUDENT_FILTERS) {
                        StudentFiltersScreen(
                            accountTypeId = accountTypeId,
                            studentsRepository = studentsRepository,
                            businessName = businessName,
                            user = userName,
                            profileImage = profileImage,
                            onLogoutClick = onLogoutClick,
                            onBackClick = {
                                navController.navigate(ROUTE_STUDENTS) {
                                    // Back pops the filters entry and reuses students.
                                    popUpTo(ROUTE_STUDENTS) { inclusive = false }
                                    launchSingleTop = true
                                }
                            },
                            onOpenFeesRegistration = {
                                feesPaymentPageOpen = false
                                navController.navigate(ROUTE_FEES) {
                                    // There is no pop, so fees is pushed above filters: overview,
                                    // students, student_filters, fees. Back from fees returns to
                                    // filters. The flag was cleared just before, so the bottom bar
                                    // shows on fees.
                                    launchSingleTop = true
                                }
                            }
                        )
                    }
                }
    }
}
