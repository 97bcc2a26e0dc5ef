/*
 * Loads and cancels one student's fee payments and exposes them as a single state flow for the
 * screen. Every change replaces the whole StudentFeeUiState through copy, so fields not named keep
 * their earlier values. A load makes two repository calls: a search of this month's fee rows finds
 * the student's subscription code, then that subscription's details supply the payments. A cancel
 * sends one payment id with the stored subscription id and, on success, reloads.
 */
package com.garvalin.attendance.ui.studentdetails

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvalin.attendance.data.model.CancelCoursePaymentScheduleRequest
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.model.StudentSubscriptionPayment
import com.garvalin.attendance.data.repository.FeesRepository
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StudentFeeViewModel(
    private val feesRepository: FeesRepository,
    private val accountTypeId: String,
    private val student: StudentDto,
) : ViewModel() {
    private val _uiState = MutableStateFlow(StudentFeeUiState())
    val uiState: StateFlow<StudentFeeUiState> = _uiState.asStateFlow()

    /**
     * Starts the first load as soon as the view model is built.
     */
    init {
        loadFees()
    }

    fun loadFees() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                // Searches by the trimmed member code when it has text, else by the trimmed name;
                // a member code of only spaces falls back to the name.
                val searchQuery = student.memberCode?.trim()?.takeIf { it.isNotBlank() } ?: student.name.trim()
                // YearMonth.toString gives the ISO form yyyy-MM, so only the current month's rows
                // are searched.
                val period = YearMonth.now().toString()

                // Only the first page of up to 50 rows is read.
                val monthlyFees = feesRepository.getStudentMonthlyFees(
                    accountTypeId = accountTypeId,
                    month = period,
                    status = "all",
                    search = searchQuery,
                    page = 1,
                    limit = 50,
                )

                // Match by id first, then by member code when the student has one, then by name.
                val selectedStudentFee = monthlyFees.rows.firstOrNull { it.studentId == student.id }
                    ?: monthlyFees.rows.firstOrNull { !student.memberCode.isNullOrBlank() && it.studentMemberCode == student.memberCode }
                    ?: monthlyFees.rows.firstOrNull { it.studentName?.equals(student.name, ignoreCase = true) == true }

                // A missing match and a blank code both end below with an empty list and a
                // message.
                val subscriptionCode = selectedStudentFee?.subscriptionCode?.trim().orEmpty()
                if (subscriptionCode.isBlank()) {
                    _uiState.value = _uiState.value.copy(
                        fees = emptyList(),
                        subscriptionId = null,
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = "No subscription found for this student.",
                    )
                    return@launch
                }

                val details = feesRepository.getSubscriptionDetails(accountTypeId, subscriptionCode)
                // Payments sort newest first on the first ten characters of dueDate, compared as
                // text, so null dates come last. The matched row's subscriptionId is kept when
                // non-blank, else the id from the details.
                _uiState.value = _uiState.value.copy(
                    fees = details.payments.sortedByDescending { it.dueDate.orEmpty().take(10) },
                    subscriptionCode = details.subscription?.subscriptionID ?: subscriptionCode,
                    subscriptionId = selectedStudentFee?.subscriptionId?.trim()?.takeIf { it.isNotBlank() }
                        ?: details.subscription?.id,
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = null,
                )
            } catch (error: Exception) {
                // Any failure in either call keeps the earlier fees and shows the exception's
                // message or a fallback.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = error.message ?: "Unable to load student fees.",
                )
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // loadFees clears this flag when it finishes.
            _uiState.value = _uiState.value.copy(isRefreshing = true, errorMessage = null)
            loadFees()
        }
    }

    fun retry() {
        loadFees()
    }

    fun cancelSchedule(fee: StudentSubscriptionPayment) {
        // The stored subscriptionId exists only after a successful load; when it or the payment id
        // is blank, no request is made.
        val subscriptionId = _uiState.value.subscriptionId?.trim().orEmpty()
        val paymentId = fee.id?.trim().orEmpty()
        if (subscriptionId.isBlank() || paymentId.isBlank()) {
            _uiState.value = _uiState.value.copy(
                errorMessage = "Unable to cancel this fee schedule.",
            )
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isRefreshing = true, errorMessage = null)
            try {
                val response = feesRepository.cancelCoursePaymentSchedule(
                    CancelCoursePaymentScheduleRequest(
                        accountTypeId = accountTypeId,
                        subscriptionId = subscriptionId,
                        paymentId = paymentId,
                    ),
                )
                // Turning a false success flag into an exception routes it to the same catch and
                // message as a thrown failure.
                if (!response.success) {
                    throw IllegalStateException(response.message ?: "Unable to cancel fee schedule.")
                }
                // Reloading shows the list as the server now returns it.
                loadFees()
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    isRefreshing = false,
                    errorMessage = error.message ?: "Unable to cancel fee schedule.",
                )
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }
}
