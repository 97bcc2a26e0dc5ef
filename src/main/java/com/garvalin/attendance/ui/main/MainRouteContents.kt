/*
 * The content of the attendance, students, student filters and fees routes. Each passes the
 * caller's repositories on to its destination, and the students and fees routes write the shared
 * MutableState holders before they navigate, so the next destination reads them when it composes.
 */
package com.garvalin.attendance.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.model.StudentFee
import com.garvalin.attendance.data.repository.AttendanceRepository
import com.garvalin.attendance.data.repository.FeesRepository
import com.garvalin.attendance.data.repository.StudentsRepository
import com.garvalin.attendance.ui.fees.FeesScreen
import com.garvalin.attendance.ui.fees.FeesViewModel
import com.garvalin.attendance.ui.fees.FeesViewModelFactory

/**
 * Passes the account id and both repositories straight through to AttendanceDestination without
 * adding any state or callbacks.
 */
@Composable
internal fun AttendanceRouteContent(
    accountTypeId: String,
    attendanceRepository: AttendanceRepository,
    studentsRepository: StudentsRepository
) {
    AttendanceDestination(accountTypeId, attendanceRepository, studentsRepository)
}

@Composable
internal fun StudentsRouteContent(
    navController: NavHostController,
    accountTypeId: String,
    studentsRepository: StudentsRepository,
    selectedStudent: MutableState<StudentDto?>,
    studentToEdit: MutableState<StudentDto?>,
    selectedStudentForPayment: MutableState<StudentDto?>,
    returnToStudentsAfterPayment: MutableState<Boolean>
) {
    // Each callback is remembered with navController as its key, so it keeps the same identity
    // across recompositions. It captures the MutableState holders rather than their values, so
    // writes reach the state shared with the other routes.
    StudentsDestination(
        navController,
        accountTypeId,
        studentsRepository,
        remember(navController) {
            { student: StudentDto ->
                selectedStudent.value = student
                navController.navigate("student_details")
            }
        },
        remember(navController) {
            {
                // Both the add and edit entries go to the same add_student route, so the
                // studentToEdit holder is what tells them apart. Clearing it here keeps a student
                // from an earlier edit from carrying over into a new add.
                studentToEdit.value = null
                navController.navigate("add_student")
            }
        },
        remember { {} },
        remember(navController) {
            { navController.navigate("student_filters") }
        },
        remember(navController) {
            { student: StudentDto ->
                selectedStudent.value = student
                // Paying from the list fills both the general selection and the payment selection.
                // Setting returnToStudentsAfterPayment to true records that the fees route was
                // opened from this list.
                selectedStudentForPayment.value = student
                returnToStudentsAfterPayment.value = true
                navController.navigate("fees")
            }
        },
        remember(navController) {
            { student: StudentDto ->
                studentToEdit.value = student
                navController.navigate("add_student")
            }
        }
    )
}

@Composable
internal fun StudentFiltersRouteContent(
    navController: NavHostController,
    accountTypeId: String,
    studentsRepository: StudentsRepository
) {
    StudentFiltersDestination(
        navController,
        accountTypeId,
        studentsRepository,
        remember<() -> Unit>(navController) { { navController.popBackStack() } }
    )
}

@Composable
internal fun FeesDestination(
    accountTypeId: String,
    feesRepository: FeesRepository,
    context: Context,
    navController: NavHostController,
    selectedStudentForPayment: MutableState<StudentDto?>,
    studentPaymentCourseOptions: MutableState<List<StudentFee>>,
    returnToStudentsAfterPayment: MutableState<Boolean>,
    feesPaymentPageOpen: MutableState<Boolean>
) {
    // Because the key includes accountTypeId, each account gets its own ViewModel instance in the
    // store, and the factory builds it with that same id.
    val viewModel: FeesViewModel = viewModel(
        key = "fees_$accountTypeId",
        factory = FeesViewModelFactory(feesRepository, accountTypeId)
    )
    // collectAsStateWithLifecycle collects uiState only while the lifecycle is at least STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    val studentForPayment = selectedStudentForPayment.value
    // Prepares the payment flow again whenever a different student is chosen for payment.
    LaunchedEffect(studentForPayment?.id) {
        // The effect is keyed on the student id, so editing other fields of the same student does
        // not run it again. A change to null clears the course options. A student that already
        // carries courseOptions, for example two entries, shows them directly and starts adding a
        // fee schedule without any load. Otherwise the courses are fetched.
        when {
            studentForPayment == null -> {
                studentPaymentCourseOptions.value = emptyList()
            }

            studentForPayment.courseOptions.isNotEmpty() -> {
                studentPaymentCourseOptions.value = studentForPayment.courseOptions
                viewModel.startAddingFeeSchedule(studentForPayment)
            }

            else -> {
                // If no courses are found, the payment selection, the options and the return flag
                // are all reset before popping back. On a load error only the options are cleared,
                // and the screen stays open.
                viewModel.beginStudentPayment(
                    student = studentForPayment,
                    onLoaded = { options ->
                        studentPaymentCourseOptions.value = options
                    },
                    onNoCourses = {
                        Toast.makeText(
                            context,
                            "No assigned courses found for this student.",
                            Toast.LENGTH_SHORT
                        ).show()
                        selectedStudentForPayment.value = null
                        studentPaymentCourseOptions.value = emptyList()
                        returnToStudentsAfterPayment.value = false
                        navController.popBackStack()
                    },
                    onError = {
                        studentPaymentCourseOptions.value = emptyList()
                        Toast.makeText(
                            context,
                            "Unable to load student courses.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                )
            }
        }
    }

    // Back clears the course options and the return flag before it pops the fees route.
    val onFeesBackClick: () -> Unit = remember(navController) {
        {
            studentPaymentCourseOptions.value = emptyList()
            returnToStudentsAfterPayment.value = false
            navController.popBackStack()
        }
    }

    // The ViewModel methods are passed as method references remembered on the viewModel, so they
    // stay stable. Opening or closing the payment page is written into feesPaymentPageOpen, where
    // the caller can read it.
    FeesScreen(
        viewModel = viewModel,
        onPaymentPageOpenChanged = { isOpen ->
            // Closing the payment page uses up the student picked for payment, and goes back to
            // the students list when the page was opened from there.
            if (feesPaymentPageOpen.value && !isOpen) {
                selectedStudentForPayment.value = null
                studentPaymentCourseOptions.clearPaymentOptionsAndReturn(navController, returnToStudentsAfterPayment)
            }
            feesPaymentPageOpen.value = isOpen
        },
        courseOptions = studentPaymentCourseOptions.value,
        onAddFeeSchedule = remember(viewModel) { viewModel::addFeeSchedule },
        onBackClick = onFeesBackClick,
        onDeleteFee = remember(viewModel) { viewModel::deleteFeeEntry },
        isAddingFeeSchedule = state.isAddingFeeSchedule,
        onPrintAllRefunds = remember(viewModel) { viewModel::printAllRefunds }
    )
}
