/*
 * Carries a subscription's price breakdown as separate optional amounts, from base price and fees
 * through discount and tax to totals.
 */
package com.garvalin.attendance.data.model

/**
 * Every amount defaults to null, so an absent figure stays null rather than 0.0, and readers must
 * tell a missing value apart from a zero one.
 */
data class SubscriptionPaymentDetails(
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
