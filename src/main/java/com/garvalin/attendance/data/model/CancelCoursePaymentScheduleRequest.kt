/*
 * Gson request body naming one subscription payment to cancel.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Omitting reason sends a fixed default text instead.
 */
data class CancelCoursePaymentScheduleRequest(
    @SerializedName("accountTypeId")
    val accountTypeId: String,
    @SerializedName("subscriptionId")
    val subscriptionId: String,
    @SerializedName("paymentId")
    val paymentId: String,
    @SerializedName("reason")
    val reason: String = "Schedule cancelled"
)
