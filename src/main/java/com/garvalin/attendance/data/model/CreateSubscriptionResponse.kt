/*
 * Parsed server reply; every field has a default, so keys absent from the JSON read as false or
 * null.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class CreateSubscriptionResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: CreateSubscriptionData? = null
)
