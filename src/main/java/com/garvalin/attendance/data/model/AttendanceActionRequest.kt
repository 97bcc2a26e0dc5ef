/*
 * Names the account type, customer and date for an attendance action; branchId defaults to empty.
 */
package com.garvalin.attendance.data.model

data class AttendanceActionRequest(
    val accountTypeId: String,
    val customerId: String,
    val date: String,
    val branchId: String = ""
)
