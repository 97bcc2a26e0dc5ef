/*
 * Pairs a discount unit with a numeric value, both optional.
 */
package com.garvalin.attendance.data.model

data class SubscriptionDiscount(
    val unit: String? = null,
    val value: Double? = null
)
