/*
 * Applies each student filter draft a flow emits to the students view model, passing every draft
 * field through. It then clears the draft from the students back-stack entry's saved state, so the
 * same draft is not applied twice.
 */
package com.garvalin.attendance.ui.main

import androidx.navigation.NavHostController

import com.garvalin.attendance.ui.students.StudentFilterDraft
import com.garvalin.attendance.ui.students.StudentsViewModel

import kotlinx.coroutines.flow.FlowCollector

class StudentFilterCollector(
    private val studentsViewModel: StudentsViewModel,
    private val navController: NavHostController
) : FlowCollector<StudentFilterDraft?> {
    override suspend fun emit(value: StudentFilterDraft?) {
        // A null value means no pending draft, so nothing is applied or cleared.
        if (value == null) return
        studentsViewModel.applyFilters(
            value.courseId, value.branchId, value.division, value.gender,
            value.admissionDateFrom, value.admissionDateTo, value.feeStatus,
            value.attendanceStatus, value.status, value.courseStatus,
            value.biometricSyncStatus
        )
        // getBackStackEntry throws if the students route is not on the back stack.
        navController.getBackStackEntry("students")
            .savedStateHandle["student_filter_draft"] = null
    }
}
