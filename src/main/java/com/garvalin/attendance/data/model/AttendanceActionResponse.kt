/*
 * Attendance action result: success defaults to false, with an optional message and attendance
 * event.
 */
package com.garvalin.attendance.data.model

data class AttendanceActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val attendanceEvent: AttendanceEventDto? = null
)
