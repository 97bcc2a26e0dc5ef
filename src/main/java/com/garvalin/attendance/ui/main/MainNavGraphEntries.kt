/*
 * Registers three navigation destinations on a NavGraphBuilder: student details, a pay-now web
 * page and the add or edit student form. The caller owns the MutableState holders for the selected
 * student and the student being edited, and passes them in. Each destination reads its holder when
 * it composes. The add-student exits clear the edit holder before popping the back stack. The
 * helpers at the end only read or write fee-related state holders.
 */
package com.garvalin.attendance.ui.main

import android.net.Uri
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.model.StudentFee
import com.garvalin.attendance.data.repository.AttendanceRepository
import com.garvalin.attendance.data.repository.BiometricDeviceRepository
import com.garvalin.attendance.data.repository.FeesRepository
import com.garvalin.attendance.data.repository.StudentPaymentsRepository
import com.garvalin.attendance.data.repository.StudentsRepository
import com.garvalin.attendance.ui.fees.FeesUiState
import com.garvalin.attendance.ui.studentdetails.paynow.PayNowWebScreen
import com.garvalin.attendance.ui.students.addstudent.AddStudentScreen
import com.garvalin.attendance.ui.students.addstudent.AddStudentViewModel
import com.garvalin.attendance.ui.students.addstudent.AddStudentViewModelFactory

/**
 * The details screen takes its student from the shared selectedStudent holder, so the caller must
 * fill that holder before navigating to "student_details".
 */
internal fun NavGraphBuilder.studentDetailsEntry(
    navController: NavHostController,
    accountTypeId: String,
    attendanceRepository: AttendanceRepository,
    studentPaymentsRepository: StudentPaymentsRepository,
    feesRepository: FeesRepository,
    biometricDeviceRepository: BiometricDeviceRepository,
    selectedStudent: MutableState<StudentDto?>
) {
    composable(
        route = "student_details"
    ) {
        val student = selectedStudent.value
        if (student == null) {
            // Nothing selected: leave the details screen, from an effect rather than during
            // composition.
            LaunchedEffect(Unit) { navController.popBackStack() }
        } else {
            // Remembering the lambda keyed on navController keeps the same instance across
            // recompositions, so StudentDetailsDestination is not handed a new onBack each time; a
            // new lambda is built only if navController changes.
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            StudentDetailsDestination(
                student = student,
                accountTypeId = accountTypeId,
                attendanceRepository = attendanceRepository,
                studentPaymentsRepository = studentPaymentsRepository,
                feesRepository = feesRepository,
                biometricDeviceRepository = biometricDeviceRepository,
                onBackClick = onBack,
                onPayNowClick = { navController.navigate(buildPayNowRoute(student.id)) }
            )
        }
    }
}

internal fun NavGraphBuilder.payNowEntry(navController: NavHostController) {
    composable(
        route = "pay_now_web/{studentId}",
        arguments = listOf(
            navArgument("studentId") { type = NavType.StringType }
        )
    ) { backStackEntry ->
        val studentId = backStackEntry.arguments?.getString("studentId")?.let { Uri.decode(it) } ?: ""
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        PayNowWebScreen(
            studentId = studentId,
            onBack = onBack
        )
    }
}

internal fun NavGraphBuilder.addStudentEntry(
    accountTypeId: String,
    studentsRepository: StudentsRepository,
    userId: String,
    navController: NavHostController,
    studentToEdit: MutableState<StudentDto?>
) {
    composable(
        route = "add_student"
    ) {
        // When studentToEdit holds null, the id falls back to "new".
        val editingId = studentToEdit.value?.id ?: "new"
        // viewModel() runs the factory only when no ViewModel exists under this key. Building the
        // key from the account and the editing id means switching from student "7" to "new"
        // creates a fresh form instead of reusing one made with the old initialStudent.
        val viewModel: AddStudentViewModel = viewModel(
            key = "add_student_${accountTypeId}_$editingId",
            factory = AddStudentViewModelFactory(
                studentsRepository = studentsRepository,
                userId = userId,
                accountTypeId = accountTypeId,
                editingStudent = studentToEdit.value
            )
        )
        // Both exits clear the edit holder before popping, so the next visit to "add_student"
        // opens as a new student unless the caller sets a student again.
        val onBack: () -> Unit = remember(navController) {
            {
                studentToEdit.value = null
                navController.popBackStack()
            }
        }
        val onDone: () -> Unit = remember(navController) {
            {
                studentToEdit.value = null
                navController.popBackStack()
            }
        }
        AddStudentScreen(
            viewModel = viewModel,
            onBack = onBack,
            onDone = onDone
        )
    }
}

private val State<FeesUiState>.feesState: FeesUiState
    get() = value

/**
 * Writes the open or closed flag into this holder.
 */
private fun MutableState<Boolean>.onFeesPaymentPageOpenChanged(isOpen: Boolean) {
    value = isOpen
}

// Clears the pending payment options and, if requested, goes back to the students list.
internal fun MutableState<List<StudentFee>>.clearPaymentOptionsAndReturn(
    navController: NavHostController,
    returnToStudentsAfterPayment: MutableState<Boolean>
) {
    value = emptyList()
    if (returnToStudentsAfterPayment.value) {
        // The flag is reset before popping, so a single request returns to the students list only
        // once.
        returnToStudentsAfterPayment.value = false
        // With inclusive = false, every entry above "students" is popped and the students list
        // stays on top. If "students" is not on the back stack, nothing is popped.
        navController.popBackStack("students", inclusive = false)
    }
}
