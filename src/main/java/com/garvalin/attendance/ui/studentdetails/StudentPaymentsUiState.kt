/*
 * Holds the immutable screen state for a student's payment history and for recording a payment
 * against pending fees. Paging counters, loading flags and errors sit beside the fee-selection and
 * payment-sheet form fields, and callers replace the whole value with copy rather than mutating
 * it.
 */
package com.garvalin.attendance.ui.studentdetails

import com.garvalin.attendance.data.model.StudentFee
import com.garvalin.attendance.data.model.StudentPaymentDto
import java.time.LocalDate

data class StudentPaymentsUiState(
    val payments: List<StudentPaymentDto> = emptyList(),
    val search: String = "",
    val currentPage: Int = 0,   // 0 = before first load
    val totalPages: Int = 1,
    val totalRecords: Int = 0,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val loadMoreErrorMessage: String? = null,
    // ── Payment recording ───────────────────────────────────
    val isFetchingFee: Boolean = false,
    val selectedFeeForPayment: StudentFee? = null,
    val paymentSubscriptionId: String? = null,
    // ── Fee selection ───────────────────────────────────────
    val pendingFeesForSelection: List<StudentFee> = emptyList(),
    val selectedFeeIds: Set<String> = emptySet(),
    // ── Payment sheet ───────────────────────────────────────
    val isPaymentSheetOpen: Boolean = false,
    val isRecordingPayment: Boolean = false,
    val paymentError: String? = null,
    val paymentMethod: String = "Cash",
    val paymentDate: String = LocalDate.now().toString(),
    val paymentAmount: String = ""
) {
    /**
     * True only while pages remain and no load of any kind is running; before the first load, 0 <
     * 1 gives true, while page 3 of 3 gives false.
     */
    val canLoadMore: Boolean get() =
        currentPage < totalPages && !isLoading && !isRefreshing && !isLoadingMore
}
