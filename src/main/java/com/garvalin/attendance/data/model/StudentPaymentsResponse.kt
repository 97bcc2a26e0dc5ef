/*
 * Payments list response; absent success reads false and absent payments an empty list.
 */
package com.garvalin.attendance.data.model

data class StudentPaymentsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val payments: List<StudentPaymentDto> = emptyList(),
    val pagination: StudentPaymentsPaginationDto? = null
)
