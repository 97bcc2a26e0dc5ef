/*
 * A subscription length as a numeric value plus unit string, both nullable.
 */
package com.garvalin.attendance.data.model

data class StudentSubscriptionDuration(
    val value: Double? = null,
    val unit: String? = null
)
