/*
 * Creates OverviewViewModel with the repositories and account id given to this factory, because
 * ViewModelProvider cannot pass constructor arguments by itself.
 */
package com.garvalin.attendance.ui.overview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvalin.attendance.data.repository.AttendanceRepository
import com.garvalin.attendance.data.repository.StudentsRepository

class OverviewViewModelFactory(
    private val attendanceRepository: AttendanceRepository,
    private val studentsRepository: StudentsRepository,
    private val accountTypeId: String
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Rejects any requested class that OverviewViewModel cannot be assigned to, so the
        // unchecked cast below is only reached after this check passes.
        if (!modelClass.isAssignableFrom(OverviewViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }

        return OverviewViewModel(
            attendanceRepository = attendanceRepository,
            studentsRepository = studentsRepository,
            accountTypeId = accountTypeId
        ) as T
    }
}
