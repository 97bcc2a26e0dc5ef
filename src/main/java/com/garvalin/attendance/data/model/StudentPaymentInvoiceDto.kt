/*
 * Gson-parsed invoice: the JSON key "_id" fills id, and every field stays null when absent.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class StudentPaymentInvoiceDto(
    @SerializedName("_id") val id: String? = null,
    val number: String? = null,
    val orderId: String? = null,
    val customerData: StudentPaymentCustomerDataDto? = null
)
