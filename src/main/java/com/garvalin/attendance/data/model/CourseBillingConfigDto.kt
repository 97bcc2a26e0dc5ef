/*
 * Holds a course's billing settings as parsed by Gson: nested billing cycle, duration and discount
 * objects, fee model and billing type strings, and plain numeric amounts and extra charges.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so keys missing from the JSON give null objects and strings, zero
 * amounts and validity days, false taxEnabled and an empty additionalCharges list.
 */
data class CourseBillingConfigDto(
    @SerializedName("recurringBillingCycle")
    val recurringBillingCycle: RecurringBillingCycleDto? = null,
    @SerializedName("packageDuration")
    val packageDuration: CourseDurationDto? = null,
    @SerializedName("discount")
    val discount: CourseDiscountDto? = null,
    @SerializedName("feeModel")
    val feeModel: String? = null,
    @SerializedName("billingType")
    val billingType: String? = null,
    @SerializedName("packageValidity")
    val packageValidity: String? = null,
    @SerializedName("packageValidityDays")
    val packageValidityDays: Int = 0,
    @SerializedName("amount")
    val amount: Double = 0.0,
    @SerializedName("registrationFee")
    val registrationFee: Double = 0.0,
    @SerializedName("securityDeposit")
    val securityDeposit: Double = 0.0,
    @SerializedName("taxEnabled")
    val taxEnabled: Boolean = false,
    @SerializedName("taxPercentage")
    val taxPercentage: Double = 0.0,
    @SerializedName("additionalCharges")
    val additionalCharges: List<AdditionalChargeDto> = emptyList()
)
