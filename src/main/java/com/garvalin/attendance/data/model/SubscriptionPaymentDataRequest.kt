/*
 * Describes one scheduled payment entry sent as JSON through Gson, with each property written
 * under the key named by its SerializedName annotation.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only label, amount, dueDate, periodNumber and periodKey must be given; every other field
 * defaults to a pending, unpaid offline cash entry with an empty transactionId and a null
 * paidDate.
 */
data class SubscriptionPaymentDataRequest(
    @SerializedName("label") val label: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("dueDate") val dueDate: String,
    @SerializedName("entryType") val entryType: String = "Collect Fee",
    @SerializedName("chargeLabel") val chargeLabel: String = "Fee",
    @SerializedName("periodNumber") val periodNumber: Int,
    @SerializedName("periodKey") val periodKey: String,
    @SerializedName("status") val status: String = "Pending",
    @SerializedName("paidAmount") val paidAmount: Double = 0.0,
    @SerializedName("paymentType") val paymentType: String = "Offline",
    @SerializedName("paymentMethod") val paymentMethod: String = "Cash",
    @SerializedName("transactionId") val transactionId: String = "",
    @SerializedName("paidDate") val paidDate: String? = null
)
