/*
 * Describes a payment session: attempt id, link, QR value and amounts, each read by Gson from the
 * JSON key of the same name and possibly null.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class PaymentSessionData(
    @SerializedName("paymentAttemptId")
    val paymentAttemptId: String? = null,
    @SerializedName("paymentLink")
    val paymentLink: String? = null,
    @SerializedName("qrCodeValue")
    val qrCodeValue: String? = null,
    @SerializedName("amount")
    val amount: Double? = null,
    @SerializedName("discountAmount")
    val discountAmount: Double? = null
)
