/*
 * Carries a student list reply with optional stats and paging, and every field has a default, so
 * an absent value reads as false, null or an empty list.
 */
package com.garvalin.attendance.data.model

data class StudentsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val students: List<StudentDto> = emptyList(),
    val stats: StudentsStatsDto? = null,
    val pagination: StudentsPaginationDto? = null
)
