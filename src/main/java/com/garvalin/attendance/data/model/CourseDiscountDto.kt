/*
 * Carries a discount parsed by Gson: a numeric value plus an optional unit.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class CourseDiscountDto(
    @SerializedName("unit")
    val unit: String? = null,
    @SerializedName("value")
    val value: Double = 0.0,
)
