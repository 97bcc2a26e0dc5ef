/*
 * Loads one customer's payment history page by page, with a debounced search, and drives the
 * sheet that records a payment against the student's pending fee schedules. The sheet finds the
 * student's subscription from this month's fee rows, lists its unpaid schedules, and records the
 * chosen ones through the fees repository; a recorded payment closes the sheet and reloads the
 * history. FeesRepository throws, so its calls are wrapped here.
 */
package com.garvalin.attendance.ui.studentdetails

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvalin.attendance.data.model.RecordSubscriptionPaymentRequest
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.repository.FeesRepository
import com.garvalin.attendance.data.repository.StudentPaymentsRepository
import com.garvalin.attendance.ui.fees.calculateSelectedAmount
import com.garvalin.attendance.ui.fees.outstandingScheduleFees
import com.garvalin.attendance.ui.studentdetails.recordpayment.filterRecordPaymentAmount
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class StudentPaymentsViewModel(
    private val repository: StudentPaymentsRepository,
    private val feesRepository: FeesRepository,
    private val accountTypeId: String,
    private val customerId: String
) : ViewModel() {

    private val _uiState = MutableStateFlow(StudentPaymentsUiState())
    val uiState: StateFlow<StudentPaymentsUiState> = _uiState.asStateFlow()

    private var requestJob: Job? = null
    private var searchJob: Job? = null
    private var paymentJob: Job? = null

    init {
        loadPage(page = 1, append = false, isRefresh = false)
    }

    /**
     * The text shows at once; page 1 is requested once typing pauses for SEARCH_DELAY_MS.
     */
    fun onSearchChanged(value: String) {
        _uiState.update { it.copy(search = value) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(SEARCH_DELAY_MS)
            loadPage(page = 1, append = false, isRefresh = false)
        }
    }

    fun refresh() {
        searchJob?.cancel()
        loadPage(page = 1, append = false, isRefresh = true)
    }

    fun retry() {
        searchJob?.cancel()
        loadPage(page = 1, append = false, isRefresh = false)
    }

    /**
     * Does nothing while a load-more error is shown, so a failed page is only asked for again
     * through retryLoadMore.
     */
    fun loadNextPage() {
        val state = _uiState.value
        if (!state.canLoadMore || state.loadMoreErrorMessage != null) return
        loadPage(page = state.currentPage + 1, append = true, isRefresh = false)
    }

    fun retryLoadMore() {
        _uiState.update { it.copy(loadMoreErrorMessage = null) }
        loadNextPage()
    }

    /**
     * A new load replaces any running one. Appending keeps the first copy of each payment, keyed
     * as the list keys its items, so a payment repeated across pages shows once.
     */
    private fun loadPage(page: Int, append: Boolean, isRefresh: Boolean) {
        requestJob?.cancel()
        if (customerId.isBlank()) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    errorMessage = "Student customer ID is missing."
                )
            }
            return
        }

        _uiState.update {
            it.copy(
                isLoading = !append && !isRefresh,
                isRefreshing = isRefresh,
                isLoadingMore = append,
                errorMessage = if (append) it.errorMessage else null,
                loadMoreErrorMessage = null
            )
        }
        val search = _uiState.value.search.trim()

        requestJob = viewModelScope.launch {
            val result = repository.getPayments(accountTypeId, customerId, page, PAGE_SIZE, search)
            // The repository turns a cancellation into a failure too; a replaced load writes
            // nothing.
            if (!isActive) return@launch
            result.onSuccess { response ->
                _uiState.update { state ->
                    val payments = (if (append) state.payments + response.payments else response.payments)
                        .distinctBy { it.mongoId.ifBlank { it.id.orEmpty() } }
                    val pagination = response.pagination
                    state.copy(
                        payments = payments,
                        currentPage = pagination?.page ?: page,
                        totalPages = pagination?.pages?.coerceAtLeast(1) ?: 1,
                        totalRecords = pagination?.total ?: payments.size,
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        errorMessage = null,
                        loadMoreErrorMessage = null
                    )
                }
            }.onFailure { error ->
                val message = error.message ?: "Unable to load payments."
                _uiState.update { state ->
                    if (append) {
                        state.copy(isLoadingMore = false, loadMoreErrorMessage = message)
                    } else {
                        state.copy(isLoading = false, isRefreshing = false, errorMessage = message)
                    }
                }
            }
        }
    }

    /**
     * Opens the sheet at once with a spinner, then looks up the student's rows in this month's
     * fee report the way the students list does (by id, member code or name), takes the first
     * row with a subscription, and lists that subscription's unpaid schedules. The first schedule
     * is preselected and its due fills the amount.
     */
    fun startPaymentFlow(student: StudentDto) {
        if (_uiState.value.isRecordingPayment) return
        paymentJob?.cancel()
        _uiState.update {
            it.copy(
                isPaymentSheetOpen = true,
                isFetchingFee = true,
                selectedFeeForPayment = null,
                paymentSubscriptionId = null,
                pendingFeesForSelection = emptyList(),
                selectedFeeIds = emptySet(),
                paymentError = null,
                paymentMethod = "Cash",
                paymentDate = LocalDate.now().toString(),
                paymentAmount = ""
            )
        }

        paymentJob = viewModelScope.launch {
            try {
                val response = feesRepository.getStudentMonthlyFees(
                    accountTypeId = accountTypeId,
                    month = YearMonth.now().toString(),
                    status = "all",
                    search = student.memberCode.orEmpty().trim().ifBlank { student.name.trim() },
                    page = 1,
                    limit = 50
                )
                val fee = response.rows
                    .filter { it.studentId == student.id || (!student.memberCode.isNullOrBlank() && it.studentMemberCode == student.memberCode) || it.studentName.equals(student.name, ignoreCase = true) }
                    .firstOrNull { !(it.subscriptionCode.isNullOrBlank() && it.subscriptionId.isNullOrBlank()) }
                    ?: throw Exception("No course found for this student.")

                val subscription = fee.subscriptionCode?.trim()?.takeIf { it.isNotBlank() }
                    ?: fee.subscriptionId.orEmpty().trim()
                val details = feesRepository.getSubscriptionDetails(accountTypeId, subscription)
                val subscriptionDetails = details.subscription
                    ?: throw Exception(details.message ?: "Subscription details not found")
                val subscriptionMongoId = subscriptionDetails.id?.trim()?.takeIf { it.isNotBlank() }
                    ?: fee.subscriptionId?.trim()?.takeIf { it.isNotBlank() }
                    ?: throw Exception("Subscription ID is missing")

                // Cancelled, paid and fully settled schedules are left out, as on the fees page.
                val pendingFees = outstandingScheduleFees(fee, details, subscriptionDetails, subscription, subscriptionMongoId)
                val preselected = setOfNotNull(pendingFees.firstOrNull()?._id)

                _uiState.update {
                    it.copy(
                        isFetchingFee = false,
                        selectedFeeForPayment = pendingFees.firstOrNull() ?: fee,
                        paymentSubscriptionId = subscriptionMongoId,
                        pendingFeesForSelection = pendingFees,
                        selectedFeeIds = preselected,
                        paymentAmount = calculateSelectedAmount(pendingFees, preselected),
                        paymentError = if (pendingFees.isEmpty()) "No outstanding fee schedules found." else null
                    )
                }
            } catch (e: Exception) {
                if (!isActive) return@launch
                _uiState.update {
                    it.copy(
                        isFetchingFee = false,
                        pendingFeesForSelection = emptyList(),
                        selectedFeeIds = emptySet(),
                        paymentError = e.message ?: "Unable to load fee schedules."
                    )
                }
            }
        }
    }

    /**
     * The Payments action opens the same payment sheet.
     */
    fun openPaymentsPortal(student: StudentDto) {
        startPaymentFlow(student)
    }

    /**
     * Several schedules can be ticked; the amount becomes the sum of their dues.
     */
    fun onFeeSelectionChanged(feeId: String, selected: Boolean) {
        val state = _uiState.value
        if (feeId.isBlank() || state.pendingFeesForSelection.none { it._id == feeId }) return
        val ids = if (selected) state.selectedFeeIds + feeId else state.selectedFeeIds - feeId
        _uiState.value = state.copy(
            selectedFeeIds = ids,
            paymentAmount = calculateSelectedAmount(state.pendingFeesForSelection, ids),
            paymentError = null
        )
    }

    fun onPaymentMethodChanged(value: String) {
        _uiState.update { it.copy(paymentMethod = value, paymentError = null) }
    }

    fun onPaymentDateChanged(value: String) {
        _uiState.update { it.copy(paymentDate = value, paymentError = null) }
    }

    fun onPaymentAmountChanged(value: String) {
        _uiState.update { it.copy(paymentAmount = filterRecordPaymentAmount(value), paymentError = null) }
    }

    /**
     * Checks run in order and the first failure is shown in the sheet without any request.
     */
    fun confirmPayment() {
        val state = _uiState.value
        if (state.isRecordingPayment || state.isFetchingFee) return

        val subscriptionId = state.paymentSubscriptionId?.takeIf { it.isNotBlank() }
        val amount = state.paymentAmount.toDoubleOrNull()
        val totalDue = state.pendingFeesForSelection
            .filter { it._id in state.selectedFeeIds }
            .sumOf { it.dueAmount ?: 0.0 }
        val error = when {
            subscriptionId == null -> "Subscription ID is missing"
            state.selectedFeeIds.isEmpty() -> "Please select at least one fee schedule."
            amount == null || amount <= 0.0 -> "Enter a valid payment amount"
            amount > totalDue -> "Payment cannot be greater than due amount"
            state.paymentMethod.isBlank() -> "Select a payment method."
            runCatching { LocalDate.parse(state.paymentDate.trim()) }.isFailure -> "Enter the payment date as yyyy-MM-dd."
            else -> null
        }
        if (error != null || subscriptionId == null || amount == null) {
            _uiState.value = state.copy(paymentError = error)
            return
        }

        paymentJob = viewModelScope.launch {
            _uiState.update { it.copy(isRecordingPayment = true, paymentError = null) }
            try {
                val response = feesRepository.recordSubscriptionPayment(
                    RecordSubscriptionPaymentRequest(
                        accountTypeId = accountTypeId,
                        subscriptionId = subscriptionId,
                        amount = amount,
                        chargeLabel = state.pendingFeesForSelection
                            .firstOrNull { it._id in state.selectedFeeIds }
                            ?.chargeLabel
                            .orEmpty(),
                        paymentDate = state.paymentDate.trim(),
                        paymentMethod = state.paymentMethod,
                        paymentType = "Collect Fee",
                        selectedScheduleIds = state.pendingFeesForSelection
                            .mapNotNull { it._id }
                            .filter { it in state.selectedFeeIds }
                    )
                )
                if (!response.success) {
                    throw IllegalStateException(response.message ?: "Payment failed")
                }
                _uiState.update { it.copy(isRecordingPayment = false) }
                resetPaymentSheet()
                refresh()
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isRecordingPayment = false,
                        paymentError = e.message ?: "Unable to record payment"
                    )
                }
            }
        }
    }

    /**
     * Refused while a payment is being recorded, so its outcome always has a sheet to show in.
     */
    fun closePayment() {
        if (_uiState.value.isRecordingPayment) return
        paymentJob?.cancel()
        resetPaymentSheet()
    }

    private fun resetPaymentSheet() {
        _uiState.update {
            it.copy(
                isPaymentSheetOpen = false,
                isFetchingFee = false,
                selectedFeeForPayment = null,
                paymentSubscriptionId = null,
                pendingFeesForSelection = emptyList(),
                selectedFeeIds = emptySet(),
                paymentError = null,
                paymentAmount = ""
            )
        }
    }

    /**
     * Clears the sheet's error; the list's own error goes away through retry or refresh.
     */
    fun clearErrorMessage() {
        _uiState.update { it.copy(paymentError = null) }
    }

    companion object {
        private const val PAGE_SIZE = 10
        private const val SEARCH_DELAY_MS = 400L
    }
}
