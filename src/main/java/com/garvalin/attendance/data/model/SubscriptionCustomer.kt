/*
 * Describes a subscription's customer; Gson fills id from _id, and contact is typed Any so it
 * accepts whatever JSON value arrives.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class SubscriptionCustomer(
    @SerializedName("_id") val id: String? = null,
    val name: String? = null,
    val contact: Any? = null,
    val countryCode: String? = null,
    val company: String? = null,
    val email: String? = null
)
