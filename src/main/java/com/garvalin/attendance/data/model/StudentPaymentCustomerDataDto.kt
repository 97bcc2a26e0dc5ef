/*
 * Holds a payment customer's contact, address and tax details, each an optional string defaulting
 * to null.
 */
package com.garvalin.attendance.data.model

data class StudentPaymentCustomerDataDto(
    val name: String? = null,
    val company: String? = null,
    val email: String? = null,
    val address: String? = null,
    val gstNumber: String? = null,
    val countryCode: String? = null,
    val contact: String? = null
)
