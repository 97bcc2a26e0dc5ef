/*
 * Describes a course in a subscription; Gson reads the JSON key _id into id, and every field is
 * nullable, so absent keys stay null.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class SubscriptionCourse(
    @SerializedName("_id") val id: String? = null,
    val title: String? = null,
    val type: String? = null,
    val deliveryMethod: String? = null,
    val description: String? = null,
    val image: String? = null
)
