/*
 * Holds the receipt of a recorded fee payment: the invoice id the server returned, with the
 * amount, date and method as they were entered.
 */
package com.garvalin.attendance.ui.fees

data class PaymentSuccess(
    val invoiceId: String,
    val amount: String,
    val paymentDate: String,
    val paymentMethod: String
)
