/*
 * Creates AttendanceViewModel for a ViewModelProvider, handing every instance the two repositories
 * and the account type id given to this factory.
 */
package com.garvalin.attendance.ui.attendance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvalin.attendance.data.repository.AttendanceRepository
import com.garvalin.attendance.data.repository.StudentsRepository

class AttendanceViewModelFactory(
    private val attendanceRepository: AttendanceRepository,
    private val studentsRepository: StudentsRepository,
    private val accountTypeId: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts AttendanceViewModel or any supertype of it, such as ViewModel itself; any other
        // requested class throws.
        if (!modelClass.isAssignableFrom(AttendanceViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
        // The unchecked cast holds because the check above guarantees that T is a supertype of
        // AttendanceViewModel.
        return AttendanceViewModel(
            attendanceRepository = attendanceRepository,
            studentsRepository = studentsRepository,
            accountTypeId = accountTypeId
        ) as T
    }
}
