/*
 * Carries a subscription fee payment as a JSON body, with each property sent under the key given
 * in its SerializedName annotation.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Callers must supply only accountTypeId, subscriptionId, amount, paymentDate and paymentMethod.
 * The other fields default to an offline Collect Fee payment with no selected schedules, wallet
 * amount or discount, so a caller sets only what differs.
 */
data class RecordSubscriptionPaymentRequest(
    @SerializedName("accountTypeId") val accountTypeId: String,
    @SerializedName("subscriptionId") val subscriptionId: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("applyUnallocated") val applyUnallocated: Boolean = false,
    @SerializedName("chargeLabel") val chargeLabel: String = "",
    @SerializedName("paymentDate") val paymentDate: String,
    @SerializedName("paymentMethod") val paymentMethod: String,
    @SerializedName("paymentMethodType") val paymentMethodType: String = "Offline",
    @SerializedName("paymentType") val paymentType: String = "Collect Fee",
    @SerializedName("selectedScheduleIds") val selectedScheduleIds: List<String> = emptyList(),
    @SerializedName("walletAmount") val walletAmount: Double = 0.0,
    @SerializedName("discountAmount") val discountAmount: Double = 0.0,
    @SerializedName("applyDiscountOnRow") val applyDiscountOnRow: Boolean = false
)
