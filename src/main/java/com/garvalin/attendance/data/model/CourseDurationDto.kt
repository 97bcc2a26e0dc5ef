/*
 * Holds a course duration as an integer amount and a unit string.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class CourseDurationDto(
    @SerializedName("value")
    val value: Int = 0,
    @SerializedName("unit")
    val unit: String = "",
)
