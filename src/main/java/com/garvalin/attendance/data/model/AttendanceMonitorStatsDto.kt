/*
 * Summary counts of active, present and absent students; each defaults to zero.
 */
package com.garvalin.attendance.data.model

data class AttendanceMonitorStatsDto(
    val activeStudents: Int = 0,
    val present: Int = 0,
    val absent: Int = 0
)
