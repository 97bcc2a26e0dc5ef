/*
 * Holds a student's chosen subscription plan: its duration, discount, price and tax settings, each
 * nullable and null when absent.
 */
package com.garvalin.attendance.data.model

data class StudentSelectedSubscriptionPlan(
    val duration: StudentSubscriptionDuration? = null,
    val discount: StudentSubscriptionDiscount? = null,
    val planId: String? = null,
    val title: String? = null,
    val price: Double? = null,
    val taxEnabled: Boolean? = null,
    val taxPercentage: Double? = null,
    val paymentFrequency: String? = null
)
