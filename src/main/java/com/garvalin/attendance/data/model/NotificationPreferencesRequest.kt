package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request body for updating notification preferences.
 */
data class NotificationPreferencesRequest(
    @SerializedName("sendEmail") val sendEmail: Boolean = true,
    @SerializedName("sendPhone") val sendPhone: Boolean = true,
    @SerializedName("email") val email: String = "",
    @SerializedName("countryCode") val countryCode: String = "+91",
    @SerializedName("phone") val phone: String = ""
)
