/*
 * Gson reads a payment-session reply into this; success is required, while message and data may be
 * null.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class CreateSubscriptionPaymentSessionResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: PaymentSessionData? = null
)
