/*
 * Pairs an optional numeric length with a unit text; both default to null.
 */
package com.garvalin.attendance.data.model

data class SubscriptionDuration(val value: Int? = null, val unit: String? = null)
