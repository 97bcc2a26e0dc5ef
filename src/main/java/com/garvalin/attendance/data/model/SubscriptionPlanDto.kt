/*
 * Holds one subscription plan as Gson reads it from JSON. Each property is bound by its serialized
 * key, not its Kotlin name. The duration, discount and additional charges use their own nested DTO
 * types.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can call.
 * Keys missing from the JSON then keep these defaults, such as a zero price or an empty charge
 * list.
 */
data class SubscriptionPlanDto(
    @SerializedName("_id") val id: String = "",
    @SerializedName("title") val title: String? = null,
    @SerializedName("duration") val duration: CourseDurationDto? = null,
    @SerializedName("totalSessions") val totalSessions: Int = 0,
    @SerializedName("price") val price: Double = 0.0,
    @SerializedName("registrationFee") val registrationFee: Double = 0.0,
    @SerializedName("securityDeposit") val securityDeposit: Double = 0.0,
    @SerializedName("taxEnabled") val taxEnabled: Boolean = false,
    @SerializedName("taxPercentage") val taxPercentage: Double = 0.0,
    @SerializedName("paymentFrequency") val paymentFrequency: String = "",
    @SerializedName("billingType") val billingType: String? = null,
    @SerializedName("packageValidity") val packageValidity: String? = null,
    @SerializedName("packageValidityDays") val packageValidityDays: Int = 0,
    @SerializedName("discount") val discount: CourseDiscountDto? = null,
    @SerializedName("additionalCharges") val additionalCharges: List<AdditionalChargeDto> = emptyList(),
)
