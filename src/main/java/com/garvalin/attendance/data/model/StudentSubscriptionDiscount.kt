/*
 * A discount amount with its unit string; either may be absent.
 */
package com.garvalin.attendance.data.model

data class StudentSubscriptionDiscount(
    val unit: String? = null,
    val value: Double? = null
)
