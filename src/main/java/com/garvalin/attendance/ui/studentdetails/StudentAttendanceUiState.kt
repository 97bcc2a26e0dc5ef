/*
 * Holds one month's attendance state: day rows, stats, loading flag and error. The default month
 * is read from the clock when an instance is built.
 */
package com.garvalin.attendance.ui.studentdetails

import com.garvalin.attendance.data.model.StudentAttendanceDayDto
import com.garvalin.attendance.data.model.StudentAttendanceStatsDto
import java.time.YearMonth

data class StudentAttendanceUiState(
    val selectedMonth: YearMonth = YearMonth.now(),
    val rows: List<StudentAttendanceDayDto> = emptyList(),
    val stats: StudentAttendanceStatsDto = StudentAttendanceStatsDto(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
