/*
 * Holds a chosen plan's details; every field is nullable and defaults to null, so an instance can
 * start empty.
 */
package com.garvalin.attendance.data.model

data class SelectedSubscriptionPlan(
    val duration: SubscriptionDuration? = null,
    val discount: SubscriptionDiscount? = null,
    val planId: String? = null,
    val title: String? = null,
    val price: Double? = null,
    val taxEnabled: Boolean? = null,
    val taxPercentage: Double? = null,
    val paymentFrequency: String? = null
)
