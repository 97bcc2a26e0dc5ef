/*
 * Holds one payment record that Gson fills from JSON, matching keys to property names, except
 * "_id", which fills id.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * All properties default to null, so absent keys stay null; amounts stay Double and dates stay
 * strings as sent, with nothing here relating amount to its allocated parts.
 */
data class SubscriptionPaymentRecord(
    @SerializedName("_id") val id: String? = null,
    val customerId: String? = null,
    val courseSubscriptionId: String? = null,
    val courseSubscriptionCode: String? = null,
    val invoiceNumber: String? = null,
    val amount: Double? = null,
    val allocatedAmount: Double? = null,
    val unallocatedAmount: Double? = null,
    val paymentDate: String? = null,
    val paymentMethod: String? = null,
    val reference: String? = null,
    val status: String? = null,
    val note: String? = null,
)
