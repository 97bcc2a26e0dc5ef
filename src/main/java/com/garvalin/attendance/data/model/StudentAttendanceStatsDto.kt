/*
 * Holds a student's attendance day counts and total minutes, each defaulting to zero.
 */
package com.garvalin.attendance.data.model

data class StudentAttendanceStatsDto(
    val scheduledDays: Int = 0,
    val attendedDays: Int = 0,
    val absentDays: Int = 0,
    val openDays: Int = 0,
    val totalDurationMinutes: Int = 0,
    val recordedDays: Int = 0
)
