/*
 * Describes an extra charge by optional label and type, with amount defaulting to 0.0 when absent.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class AdditionalChargeDto(
    @SerializedName("label") val label: String? = null,
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("type") val type: String? = null
)
