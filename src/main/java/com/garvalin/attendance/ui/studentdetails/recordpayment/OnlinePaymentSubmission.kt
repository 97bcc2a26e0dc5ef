/*
 * Online payment request; unlike the offline form, it names no payment method.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

data class OnlinePaymentSubmission(
    val subscriptionId: String,
    val paymentType: String,
    val amount: Double,
    val selectedScheduleIds: List<String> = emptyList()
)
