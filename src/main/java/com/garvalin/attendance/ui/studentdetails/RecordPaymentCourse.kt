/*
 * Holds one course's id, name and amount due as a Double.
 */
package com.garvalin.attendance.ui.studentdetails

data class RecordPaymentCourse(
    val id: String,
    val name: String,
    val dueAmount: Double,
)
