/*
 * Maps one course record from JSON through Gson, keyed by the "_id" field, with nested billing
 * config and subscription plans.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor and any key missing from
 * the JSON keeps its default: isVisible stays true and subscriptionPlans stays empty.
 */
data class CourseDto(
    @SerializedName("_id")
    val id: String = "",
    @SerializedName("title")
    val title: String = "",
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("deliveryMethod")
    val deliveryMethod: String? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("image")
    val image: String? = null,
    @SerializedName("billingConfig")
    val billingConfig: CourseBillingConfigDto? = null,
    @SerializedName("subscriptionPlans")
    val subscriptionPlans: List<SubscriptionPlanDto> = emptyList(),
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("isVisible")
    val isVisible: Boolean = true,
    @SerializedName("userId")
    val userId: String? = null,
    @SerializedName("accountTypeId")
    val accountTypeId: String? = null,
)
