/*
 * Carries one page of attendance rows with summary stats and paging info; success defaults to
 * false and rows to an empty list.
 */
package com.garvalin.attendance.data.model

data class AttendanceMonitorResponse(
    val success: Boolean = false,
    val message: String? = null,
    val date: String? = null,
    val yearMonthKey: String? = null,
    val stats: AttendanceMonitorStatsDto? = null,
    val rows: List<AttendanceRowDto> = emptyList(),
    val pagination: AttendancePaginationDto? = null
)
