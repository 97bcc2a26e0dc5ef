/*
 * Builds StudentAttendanceViewModel for ViewModelProvider from a repository and three ids, which
 * pass to the model unchanged.
 */
package com.garvalin.attendance.ui.studentdetails

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvalin.attendance.data.repository.AttendanceRepository

class StudentAttendanceViewModelFactory(
    private val repository: AttendanceRepository,
    private val accountTypeId: String,
    private val customerId: String,
    private val studentId: String
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This holds when the requested class is StudentAttendanceViewModel or one of its
        // supertypes, so the unchecked cast to T succeeds.
        if (modelClass.isAssignableFrom(StudentAttendanceViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return StudentAttendanceViewModel(
                repository = repository,
                accountTypeId = accountTypeId,
                customerId = customerId,
                studentId = studentId
            ) as T
        }

        // Any other requested class fails here.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
