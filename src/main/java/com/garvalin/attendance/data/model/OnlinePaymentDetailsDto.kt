/*
 * Holds online payment details as nullable fields with defaults, so a record can carry any subset
 * of gateway, provider, session and timing data.
 */
package com.garvalin.attendance.data.model

/**
 * With no arguments, isOnline is false and every other field is null.
 */
data class OnlinePaymentDetailsDto(
    val isOnline: Boolean = false,
    val gateway: String? = null,
    val gatewayName: String? = null,
    val gatewayId: String? = null,
    val paymentAttemptId: String? = null,
    val providerOrderId: String? = null,
    val providerPaymentId: String? = null,
    val transactionId: String? = null,
    val sessionId: String? = null,
    val paymentUrl: String? = null,
    val verificationSource: String? = null,
    val paidAt: String? = null,
    val verifiedAt: String? = null,
    val response: Any? = null
)
