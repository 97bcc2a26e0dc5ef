/*
 * Holds student counts in total, active, inactive and on the current page, each defaulting to
 * zero.
 */
package com.garvalin.attendance.data.model

data class StudentsStatsDto(
    val totalStudents: Int = 0,
    val activeStudents: Int = 0,
    val inactiveStudents: Int = 0,
    val thisPage: Int = 0
)
