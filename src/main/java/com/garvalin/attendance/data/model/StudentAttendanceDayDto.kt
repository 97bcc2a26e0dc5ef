/*
 * Holds one student's attendance for one day, with its sessions and totals.
 */
package com.garvalin.attendance.data.model

data class StudentAttendanceDayDto(
    val id: String = "",
    val attendanceDate: String = "",
    val courseTitles: List<String> = emptyList(),
    val courseTitle: String? = null,
    val firstCheckInAt: String? = null,
    val lastCheckOutAt: String? = null,
    val totalDurationMinutes: Int = 0,
    val sessionCount: Int = 0,
    val status: String = "absent",
    val scheduled: Boolean = false,
    val sessions: List<AttendanceSessionDto> = emptyList()
)
