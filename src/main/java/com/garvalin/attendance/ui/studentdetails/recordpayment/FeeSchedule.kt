/*
 * One fee instalment with its amount, status text and optional due date.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

data class FeeSchedule(
    val id: String,
    val label: String,
    val amount: Double,
    val status: String,
    val dueDate: String? = null
)
