/*
 * Reply to adding a payment schedule: a success flag, an optional message and the payment row
 * wrapped in data.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class AddPaymentScheduleResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: AddPaymentScheduleData? = null
)
