/*
 * Wraps a list of fee rows with a success flag, message and month.
 */
package com.garvalin.attendance.data.model

data class StudentFeesResponse(
    val success: Boolean,
    val message: String?,
    val month: String?,
    val rows: List<StudentFee>
)
