/*
 * Holds an optional invoice id, read from JSON key invoiceId, null when absent.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class AccountingPayment(
    @SerializedName("invoiceId") val invoiceId: String? = null
)
