/*
 * Names a payment customer by id, which Gson reads from the JSON key _id.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class StudentPaymentCustomerDto(
    @SerializedName("_id") val id: String? = null,
    val name: String? = null
)
