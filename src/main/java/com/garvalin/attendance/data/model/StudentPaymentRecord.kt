/*
 * Holds one payment transaction parsed by Gson, linking a customer to a course subscription and
 * course; "_id" fills id and absent fields stay null.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class StudentPaymentRecord(
    @SerializedName("_id") val id: String? = null,
    val invoiceId: Any? = null,
    val customerId: String? = null,
    val courseSubscriptionId: String? = null,
    val courseSubscriptionCode: String? = null,
    val courseId: String? = null,
    val courseTitle: String? = null,
    val counterpartyName: String? = null,
    val transactionType: String? = null,
    val amount: Double? = null,
    val allocatedAmount: Double? = null,
    val unallocatedAmount: Double? = null,
    val paymentDate: String? = null,
    val paymentMethod: String? = null,
    val reference: String? = null,
    val note: String? = null,
    val status: String? = null
)
