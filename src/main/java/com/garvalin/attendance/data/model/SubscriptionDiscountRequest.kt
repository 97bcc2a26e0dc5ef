/*
 * Requires a discount unit and value, serialized under keys matching the property names.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class SubscriptionDiscountRequest(
    @SerializedName("unit")
    val unit: String,
    @SerializedName("value")
    val value: Double
)
