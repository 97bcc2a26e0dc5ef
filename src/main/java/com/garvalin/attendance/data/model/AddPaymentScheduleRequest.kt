/*
 * Request body for adding a payment schedule entry: account type, subscription, due date and
 * amount must always be given.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class AddPaymentScheduleRequest(
    @SerializedName("accountTypeId") val accountTypeId: String,
    @SerializedName("subscriptionId") val subscriptionId: String,
    @SerializedName("dueDate") val dueDate: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("chargeLabel") val chargeLabel: String = "",
    @SerializedName("periodKey") val periodKey: String = "",
    @SerializedName("notes") val notes: String = ""
)
