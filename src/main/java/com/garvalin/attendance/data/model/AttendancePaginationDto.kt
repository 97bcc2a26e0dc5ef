/*
 * Paging metadata whose defaults mean page 1, 50 per page, zero records and one page.
 */
package com.garvalin.attendance.data.model

data class AttendancePaginationDto(
    val page: Int = 1,
    val limit: Int = 50,
    val totalRecords: Int = 0,
    val totalPages: Int = 1
)
