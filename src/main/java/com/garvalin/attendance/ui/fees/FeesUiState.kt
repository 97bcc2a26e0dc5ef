/*
 * Holds one immutable snapshot of the fees screen: list loading and paging, the month, status and
 * search filters, fee selection, and the payment sheet's inputs and results. Amounts and dates
 * stay as raw text, as typed.
 */
package com.garvalin.attendance.ui.fees

import com.garvalin.attendance.data.model.StudentFee
import java.time.LocalDate
import java.time.YearMonth

/**
 * The month and payment date defaults read the clock only when an instance is built without them,
 * so copy() keeps their earlier values. Paging starts at page 1 with hasMore true.
 */
data class FeesUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val fees: List<StudentFee> = emptyList(),
    val selectedMonth: String = YearMonth.now().toString(),
    val status: String = "monthly_pending",
    val search: String = "",
    val errorMessage: String? = null,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = true,
    val page: Int = 1,
    val selectedFeeForPayment: StudentFee? = null,
    val paymentSubscriptionId: String? = null,
    val pendingFeesForSelection: List<StudentFee> = emptyList(),
    val selectedFeeIds: Set<String> = emptySet(),
    val isLoadingFees: Boolean = false,
    val showPaymentSheet: Boolean = false,
    val isRecordingPayment: Boolean = false,
    val paymentErrorMessage: String? = null,
    val successMessage: String? = null,
    val paymentMethod: String = "Cash",
    val paymentType: String = "Collect Fee",
    val paymentMode: String = "Offline",
    val isCreatingPaymentSession: Boolean = false,
    val isSendingPaymentLink: Boolean = false,
    val isAddingFeeSchedule: Boolean = false,
    val paymentLink: String? = null,
    val paymentQrCodeValue: String? = null,
    val otherChargeLabel: String = "",
    val paymentDate: String = LocalDate.now().toString(),
    val paymentAmount: String = "",
    val discountAmount: String = "",
    val paymentSuccess: PaymentSuccess? = null,
    val refundsToPrint: List<StudentFee>? = null
)
