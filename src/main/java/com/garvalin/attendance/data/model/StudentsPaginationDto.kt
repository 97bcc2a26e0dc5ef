/*
 * Holds paging details; the defaults describe one ten-item page with no records.
 */
package com.garvalin.attendance.data.model

data class StudentsPaginationDto(
    val page: Int = 1,
    val limit: Int = 10,
    val totalRecords: Int = 0,
    val totalPages: Int = 1
)
