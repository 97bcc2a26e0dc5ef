/*
 * Describes a recurring billing cycle by key, name and an optional course duration, all nullable.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class RecurringBillingCycleDto(
    @SerializedName("duration")
    val duration: CourseDurationDto? = null,
    @SerializedName("key")
    val key: String? = null,
    @SerializedName("name")
    val name: String? = null
)
