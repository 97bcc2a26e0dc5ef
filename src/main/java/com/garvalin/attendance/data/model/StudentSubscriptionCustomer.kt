/*
 * Describes the customer behind a student subscription, with every field optional.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class StudentSubscriptionCustomer(
    @SerializedName("_id") val id: String? = null,
    val name: String? = null,
    val contact: Any? = null,
    val countryCode: String? = null,
    val company: String? = null,
    val email: String? = null
)
