/*
 * Models the server's reply to a recorded subscription payment, read from JSON through its
 * SerializedName keys.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only accountingPayment has a concrete type. The invoice, wallet, subscription payment and
 * subscription fields are Any, so reading their contents needs a runtime type check.
 */
data class RecordSubscriptionPaymentResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String? = null,
    @SerializedName("invoice") val invoice: Any? = null,
    @SerializedName("accountingPayment") val accountingPayment: AccountingPayment? = null,
    @SerializedName("walletPayment") val walletPayment: Any? = null,
    @SerializedName("subscriptionPayment") val subscriptionPayment: Any? = null,
    @SerializedName("subscription") val subscription: Any? = null
)
