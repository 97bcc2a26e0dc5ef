/*
 * Holds one student subscription payment or charge entry, read from JSON by Gson; every field is
 * nullable, so absent keys keep their defaults.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "_id" maps to id; scheduleCancelled alone defaults to false rather than null.
 */
data class StudentSubscriptionPayment(
    @SerializedName("_id") val id: String? = null,
    val label: String? = null,
    val amount: Double? = null,
    val paidAmount: Double? = null,
    val dueDate: String? = null,
    val status: String? = null,
    val entryType: String? = null,
    val chargeLabel: String? = null,
    val periodNumber: Int? = null,
    val periodKey: String? = null,
    val paymentType: String? = null,
    val paymentMethod: String? = null,
    val transactionId: String? = null,
    val paidDate: String? = null,
    val notes: String? = null,
    val remainingAmount: Double? = null,
    val scheduleCancelled: Boolean? = false
)
