/*
 * Gson serializes this as the body that requests a payment session for one subscription.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only accountTypeId, subscriptionId and amount are required; paymentType defaults to "Collect
 * Fee", walletAmount and discountAmount to 0.0, applyUnallocated to false and selectedScheduleIds
 * to empty.
 */
data class CreateSubscriptionPaymentSessionRequest(
    @SerializedName("accountTypeId")
    val accountTypeId: String,
    @SerializedName("subscriptionId")
    val subscriptionId: String,
    @SerializedName("paymentType")
    val paymentType: String = "Collect Fee",
    @SerializedName("applyUnallocated")
    val applyUnallocated: Boolean = false,
    @SerializedName("chargeLabel")
    val chargeLabel: String = "",
    @SerializedName("amount")
    val amount: Double,
    @SerializedName("walletAmount")
    val walletAmount: Double = 0.0,
    @SerializedName("selectedScheduleIds")
    val selectedScheduleIds: List<String> = emptyList(),
    @SerializedName("discountAmount")
    val discountAmount: Double = 0.0
)
