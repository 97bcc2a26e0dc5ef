/*
 * Carries change counts for attendance statistics; each count is zero when not supplied.
 */
package com.garvalin.attendance.data.model

data class AttendanceStatsDeltaDto(
    val activeStudents: Int = 0,
    val present: Int = 0,
    val absent: Int = 0
)
