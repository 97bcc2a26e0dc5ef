/*
 * Immutable screen state holding a student's subscription payments, subscription identifiers,
 * loading flags and an optional error message.
 */
package com.garvalin.attendance.ui.studentdetails

import com.garvalin.attendance.data.model.StudentSubscriptionPayment

/**
 * The defaults give an empty, idle state with no error.
 */
data class StudentFeeUiState(
    val fees: List<StudentSubscriptionPayment> = emptyList(),
    val subscriptionCode: String? = null,
    val subscriptionId: String? = null,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null
)
