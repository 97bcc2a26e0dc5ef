/*
 * Wraps a details reply: an optional message and subscription, with both payment lists defaulting
 * to empty.
 */
package com.garvalin.attendance.data.model

data class SubscriptionDetailsResponse(
    val message: String? = null,
    val subscription: SubscriptionDetails? = null,
    val payments: List<SubscriptionPaymentItem> = emptyList(),
    val paymentRecords: List<SubscriptionPaymentRecord> = emptyList()
)
