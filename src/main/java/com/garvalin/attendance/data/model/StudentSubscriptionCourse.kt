/*
 * Describes a course within a student subscription, with every field optional.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class StudentSubscriptionCourse(
    @SerializedName("_id") val id: String? = null,
    val title: String? = null,
    val type: String? = null,
    val deliveryMethod: String? = null,
    val description: String? = null,
    val image: String? = null
)
