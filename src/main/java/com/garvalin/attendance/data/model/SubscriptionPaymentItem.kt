/*
 * Holds one payment entry that Gson fills from JSON, matching each key to a property of the same
 * name, except the key "_id", which fills id.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so a key missing from the JSON leaves that
 * property null and callers must handle null.
 */
data class SubscriptionPaymentItem(
    @SerializedName("_id") val id: String? = null,
    val label: String? = null,
    val amount: Double? = null,
    val paidAmount: Double? = null,
    val dueDate: String? = null,
    val status: String? = null,
    val entryType: String? = null,
    val chargeLabel: String? = null,
    val periodNumber: Int? = null,
    val periodKey: String? = null,
    val paymentType: String? = null,
    val paymentMethod: String? = null,
    val transactionId: String? = null,
    val paidDate: String? = null,
    val notes: String? = null,
)
