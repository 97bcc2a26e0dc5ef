/*
 * Wraps a student attendance summary reply with stats, daily rows and pagination; absent fields
 * become null, false or an empty list.
 */
package com.garvalin.attendance.data.model

data class StudentAttendanceSummaryResponse(
    val success: Boolean = false,
    val message: String? = null,
    val month: String? = null,
    val student: AttendanceStudentInfoDto? = null,
    val stats: StudentAttendanceStatsDto? = null,
    val rows: List<StudentAttendanceDayDto> = emptyList(),
    val pagination: AttendancePaginationDto? = null
)
