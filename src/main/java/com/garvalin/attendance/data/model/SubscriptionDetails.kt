/*
 * Holds one subscription record as read from JSON by Gson, with nested objects for the customer,
 * course, payment schedule, chosen plan and payment details, plus running totals and a list of
 * payment items.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key _id maps to id; every other field uses its property name as the key, and every
 * field has a default, so each one is optional.
 */
data class SubscriptionDetails(
    @SerializedName("_id")
    val id: String? = null,
    val subscriptionID: String? = null,
    val userId: String? = null,
    val creator: String? = null,
    val accountTypeId: String? = null,
    val customerId: SubscriptionCustomer? = null,
    val courseId: SubscriptionCourse? = null,
    val courseType: String? = null,
    val paymentFrequency: String? = null,
    val paymentFrequencyDuration: PaymentFrequencyDuration? = null,
    val selectedSubscriptionPlan: SelectedSubscriptionPlan? = null,
    val paymentDetails: SubscriptionPaymentDetails? = null,
    val status: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val totalPaid: Double? = null,
    val pendingAmount: Double? = null,
    val nextPaymentDate: String? = null,
    val nextPaymentAmount: Double? = null,
    val paymentsData: List<SubscriptionPaymentItem> = emptyList()
)
