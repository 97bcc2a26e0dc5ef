/*
 * Fixed labels for the payment methods offered when recording a payment.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

val recordPaymentMethods = listOf("Cash", "UPI", "Bank Transfer", "Card")
