/*
 * Serializes a plan duration as a numeric value plus a unit string.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class SubscriptionPlanDurationRequest(
    @SerializedName("value") val value: Int,
    @SerializedName("unit") val unit: String,
)
