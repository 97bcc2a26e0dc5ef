/*
 * Gson fills this from subscription JSON, reading the _id key into id.
 */
package com.garvalin.attendance.data.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * All fields default to null; customerId and courseId stay raw JsonElement, accepting any JSON
 * shape.
 */
data class CreateSubscriptionData(
    @SerializedName("_id")
    val id: String? = null,
    @SerializedName("subscriptionCode")
    val subscriptionCode: String? = null,
    @SerializedName("customerId")
    val customerId: JsonElement? = null,
    @SerializedName("courseId")
    val courseId: JsonElement? = null
)
