/*
 * Holds one payment record that Gson fills from JSON, including links to invoices, orders, the
 * counterparty, allocation amounts, cancellation details and nested invoice and customer objects.
 * Keys match the property names, except the JSON key "_id", which goes into mongoId.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor. Keys missing from
 * the JSON therefore keep these defaults: an empty string, 0.0 or null.
 */
data class StudentPaymentDto(
    @SerializedName("_id")
    val mongoId: String = "",
    val invoiceId: String? = null,
    val purchaseInvoiceId: String? = null,
    val expenseInvoiceId: String? = null,
    val orderMongoId: String? = null,
    val orderId: String? = null,
    val customerId: String = "",
    val vendorId: String? = null,
    val payeeName: String? = null,
    val counterpartyType: String? = null,
    val counterpartyName: String? = null,
    val transactionType: String? = null,
    val amount: Double = 0.0,
    val allocatedAmount: Double = 0.0,
    val unallocatedAmount: Double = 0.0,
    val paymentDate: String? = null,
    val paymentMethod: String? = null,
    val reference: String? = null,
    val note: String? = null,
    val status: String? = null,
    val cancellationReason: String? = null,
    val cancellationMode: String? = null,
    val cancelledAt: String? = null,
    val cancelledBy: String? = null,
    val previousStatus: String? = null,
    val onlinePaymentDetails: OnlinePaymentDetailsDto? = null,
    val id: String? = null,
    val createdAt: String? = null,
    val invoice: StudentPaymentInvoiceDto? = null,
    val customer: StudentPaymentCustomerDto? = null
)
