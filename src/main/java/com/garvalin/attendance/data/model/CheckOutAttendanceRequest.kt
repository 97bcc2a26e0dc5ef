/*
 * Check-out request for one student on a date, with no branch field.
 */
package com.garvalin.attendance.data.model

data class CheckOutAttendanceRequest(
    val accountTypeId: String,
    val studentId: String,
    val date: String
)
