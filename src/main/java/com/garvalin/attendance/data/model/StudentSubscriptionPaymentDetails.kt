/*
 * Holds a student subscription's price breakdown as nullable amounts; nothing here computes one
 * amount from another.
 */
package com.garvalin.attendance.data.model

data class StudentSubscriptionPaymentDetails(
    val basePrice: Double? = null,
    val registrationFee: Double? = null,
    val registrationFeeTaxAmount: Double? = null,
    val securityDeposit: Double? = null,
    val oneTimeCharges: Double? = null,
    val additionalChargesTotal: Double? = null,
    val additionalChargesTaxAmount: Double? = null,
    val discountAmount: Double? = null,
    val discountedPrice: Double? = null,
    val taxAmount: Double? = null,
    val recurringAmount: Double? = null,
    val firstPaymentAmount: Double? = null,
    val totalAmount: Double? = null
)
