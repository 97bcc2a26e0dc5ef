/*
 * Immutable snapshot of the attendance overview screen, holding student, attendance and sync
 * counts, recent rows, and loading, refresh and error flags, with a derived attendance percentage.
 */
package com.garvalin.attendance.ui.overview

import com.garvalin.attendance.data.model.AttendanceRowDto

data class OverviewUiState(
    val totalStudents: Int = 0,
    val activeStudents: Int = 0,
    val present: Int = 0,
    val absent: Int = 0,
    val notMarked: Int = 0,
    val syncedStudents: Int = 0,
    val pendingSyncStudents: Int = 0,
    val failedSyncStudents: Int = 0,
    val recentAttendance: List<AttendanceRowDto> = emptyList(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null
) {
    /**
     * Returns 0 when there are no active students, which avoids dividing by zero, and otherwise
     * truncates, so 7 present of 9 active gives 77.
     */
    val attendancePercentage: Int
        get() = if (activeStudents <= 0) 0 else ((present.toFloat() / activeStudents.toFloat()) * 100f).toInt()
}
