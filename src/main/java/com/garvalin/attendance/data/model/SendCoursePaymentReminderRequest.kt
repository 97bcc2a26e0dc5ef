/*
 * Gson request body asking for a payment reminder on one payment row of a course subscription.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * chargeLabel defaults to an empty string when no label is given.
 */
data class SendCoursePaymentReminderRequest(
    @SerializedName("accountTypeId") val accountTypeId: String,
    @SerializedName("subscriptionId") val subscriptionId: String,
    @SerializedName("paymentRowId") val paymentRowId: String,
    @SerializedName("paymentType") val paymentType: String,
    @SerializedName("chargeLabel") val chargeLabel: String = "",
    @SerializedName("amount") val amount: Double
)
