/*
 * Reply to a schedule cancellation, parsed by Gson.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * All fields have defaults, so absent keys leave success false and the others null.
 */
data class CancelCoursePaymentScheduleResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("payment")
    val payment: StudentSubscriptionPayment? = null
)
