/*
 * Page metadata; missing fields default to page 1 of 1, limit 10.
 */
package com.garvalin.attendance.data.model

data class StudentPaymentsPaginationDto(
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 10,
    val pages: Int = 1
)
