/*
 * A course with its due total and its pending fee schedules, empty by default.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

data class RecordPaymentCourse(
    val id: String,
    val name: String,
    val dueAmount: Double,
    val pendingFees: List<FeeSchedule> = emptyList()
)
