/*
 * Check-in request for one student on one date; branchId is optional.
 */
package com.garvalin.attendance.data.model

data class CheckInAttendanceRequest(
    val accountTypeId: String,
    val studentId: String,
    val date: String,
    val branchId: String = ""
)
