/*
 * Wraps a subscription-details reply: a message, the optional subscription, and payment lists that
 * default to empty.
 */
package com.garvalin.attendance.data.model

data class StudentSubscriptionDetailsResponse(
    val message: String? = null,
    val subscription: StudentSubscriptionDetails? = null,
    val payments: List<StudentSubscriptionPayment> = emptyList(),
    val paymentRecords: List<StudentPaymentRecord> = emptyList()
)
