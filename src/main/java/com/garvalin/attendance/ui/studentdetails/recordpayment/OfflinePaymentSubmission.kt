/*
 * Offline payment request with the method used and the fee schedules it pays.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

data class OfflinePaymentSubmission(
    val subscriptionId: String,
    val paymentType: String,
    val paymentMethod: String,
    val amount: Double,
    val selectedScheduleIds: List<String> = emptyList()
)
