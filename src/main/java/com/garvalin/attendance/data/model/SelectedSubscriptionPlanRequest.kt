/*
 * Gson request body describing a chosen subscription plan, where each property is written under
 * the JSON key named in its SerializedName annotation.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Unlike SelectedSubscriptionPlan, the core fields here are non-null, while billingType defaults
 * to monthly and additionalCharges, registrationFee and securityDeposit default to empty or zero
 * when the caller omits them.
 */
data class SelectedSubscriptionPlanRequest(
    @SerializedName("planId") val planId: String,
    @SerializedName("title") val title: String,
    @SerializedName("duration") val duration: SubscriptionPlanDurationRequest,
    @SerializedName("billingType") val billingType: String = "monthly",
    @SerializedName("price") val price: Double,
    @SerializedName("taxEnabled") val taxEnabled: Boolean,
    @SerializedName("taxPercentage") val taxPercentage: Double,
    @SerializedName("paymentFrequency") val paymentFrequency: String,
    @SerializedName("discount") val discount: SubscriptionDiscountRequest,
    @SerializedName("additionalCharges") val additionalCharges: List<Any> = emptyList(),
    @SerializedName("registrationFee") val registrationFee: Double = 0.0,
    @SerializedName("securityDeposit") val securityDeposit: Double = 0.0
)
