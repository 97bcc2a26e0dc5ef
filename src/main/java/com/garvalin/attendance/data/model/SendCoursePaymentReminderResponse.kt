/*
 * Gson-mapped reply to a payment reminder request, whose message and sent fields are nullable and
 * default to null.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class SendCoursePaymentReminderResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String? = null,
    @SerializedName("sent") val sent: Boolean? = null
)
