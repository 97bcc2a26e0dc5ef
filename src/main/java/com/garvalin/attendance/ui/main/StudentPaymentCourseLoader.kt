/*
 * Finds the fee courses of the student picked for payment, then either opens payment for the first
 * one or returns to the students screen. load fetches the current month's fee rows from the
 * repository and keeps only the rows that belong to that student and carry a subscription. It
 * writes the result into shared Compose state and clears the selected-student state on every path
 * that gets a repository outcome.
 */
package com.garvalin.attendance.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.model.StudentFee
import com.garvalin.attendance.data.model.StudentFeesResponse
import com.garvalin.attendance.data.repository.FeesRepository
import com.garvalin.attendance.ui.fees.FeesViewModel

import java.time.YearMonth

class StudentPaymentCourseLoader(
    private val paymentStudent: StudentDto?,
    private val feesRepository: FeesRepository,
    private val accountTypeId: String,
    private val context: Context,
    private val navController: NavHostController,
    private val studentPaymentCourseOptions: MutableState<List<StudentFee>>,
    private val selectedStudentForPayment: MutableState<StudentDto?>,
    private val returnToStudentsAfterPayment: MutableState<Boolean>,
    private val feesViewModel: FeesViewModel
) {
    /**
     * Must run in a coroutine. It does nothing when no student was given.
     */
    suspend fun load() {
        val student = paymentStudent ?: return
        // Errors thrown by the fetch are caught here and sent to onFailure rather than propagated.
        // The month argument is the current YearMonth in its yyyy-MM text form.
        runCatching {
            // Search by member code when present, otherwise by name
            feesRepository.getStudentMonthlyFees(
                accountTypeId,
                YearMonth.now().toString(),
                "all",
                student.memberCode.orEmpty().trim().ifBlank { student.name.trim() },
                1,
                50
            )
        }.onSuccess { response: StudentFeesResponse ->
            val courses = response.rows
                .filter { it.studentId == student.id || it.studentMemberCode == student.memberCode || it.studentName.equals(student.name, ignoreCase = true) }
                .filterNot { it.subscriptionCode.isNullOrBlank() && it.subscriptionId.isNullOrBlank() }
                .distinctBy { it.subscriptionCode ?: it.subscriptionId }
            // A row counts when its id, member code or case-insensitive name matches the student.
            // Rows with neither subscription field are dropped. Duplicates are collapsed by
            // subscription code, falling back to subscription id. For example, rows with codes A
            // and A and a row with only id 7 give two courses.
            if (courses.isEmpty()) {
                studentPaymentCourseOptions.value = emptyList()
                selectedStudentForPayment.value = null
                returnToStudentsAfterPayment.value = false
                Toast.makeText(context, "No Course Found", Toast.LENGTH_SHORT).show()
                // Resets all payment state, shows a toast and pops back to the students route,
                // keeping that route on the stack.
                navController.popBackStack("students", inclusive = false)
            } else {
                studentPaymentCourseOptions.value = courses
                // Only the first course is opened, while the full list stays in the options state.
                courses.firstOrNull()?.let(feesViewModel::openPayment)
                selectedStudentForPayment.value = null
            }
        }.onFailure {
            // On failure the list and selection are cleared, but no message is shown and
            // navigation is left as it is.
            selectedStudentForPayment.value = null
            studentPaymentCourseOptions.value = emptyList()
        }
    }
}
