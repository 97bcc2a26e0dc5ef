/*
 * Holds the record-payment form as one immutable state in a StateFlow, and every handler replaces
 * it with an updated copy. setInitialData must run first because it supplies the course list and
 * resets the form. The course, type and fee handlers keep the amount and selected fees in step
 * with each other. The submission builders run validate, which stores any error in the state, and
 * return a submission only when the form passes.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RecordPaymentViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(RecordPaymentUiState())
    val uiState: StateFlow<RecordPaymentUiState> = _uiState.asStateFlow()

    /**
     * Replaces the whole state, so the channel, method and any error set earlier are reset to
     * their defaults.
     */
    fun setInitialData(courses: List<RecordPaymentCourse>) {
        val firstCourse = courses.firstOrNull()
        // An empty list leaves no course, so the type defaults to OTHER with an empty amount and
        // no selected fees.
        val defaultPaymentType = if ((firstCourse?.dueAmount ?: 0.0) > 0.0) {
            RecordPaymentType.COLLECT_FEE
        } else {
            RecordPaymentType.OTHER
        }
        val defaultSelectedFeeIds = firstCourse
            ?.pendingFees
            ?.map { it.id }
            ?.toSet()
            .orEmpty()

        _uiState.value = RecordPaymentUiState(
            courses = courses,
            selectedCourse = firstCourse,
            selectedPaymentType = defaultPaymentType,
            amount = if (defaultPaymentType == RecordPaymentType.COLLECT_FEE) {
                editablePaymentAmount(firstCourse?.dueAmount ?: 0.0)
            } else {
                ""
            },
            selectedFeeIds = defaultSelectedFeeIds,
        )
    }

    fun onCourseSelected(course: RecordPaymentCourse) {
        val current = _uiState.value
        // A course with no dues forces OTHER; otherwise the current type is kept, so switching
        // from OTHER to a course with dues stays on OTHER with an empty amount.
        val paymentType = if (course.dueAmount <= 0.0) {
            RecordPaymentType.OTHER
        } else {
            current.selectedPaymentType
        }
        val feeIds = if (paymentType == RecordPaymentType.COLLECT_FEE) {
            course.pendingFees.map { it.id }.toSet()
        } else {
            emptySet()
        }
        // Clears any previous validation error because the amount and fees are recomputed for the
        // new course.
        _uiState.value = current.copy(
            selectedCourse = course,
            selectedPaymentType = paymentType,
            amount = if (paymentType == RecordPaymentType.COLLECT_FEE) editablePaymentAmount(course.dueAmount) else "",
            selectedFeeIds = feeIds,
            errorMessage = null,
        )
    }

    fun onPaymentTypeSelected(paymentType: RecordPaymentType) {
        val current = _uiState.value
        val course = current.selectedCourse
        // Rejects COLLECT_FEE when there are no dues: the type stays unchanged and only an error
        // is set.
        if (paymentType == RecordPaymentType.COLLECT_FEE && (course?.dueAmount ?: 0.0) <= 0.0) {
            _uiState.value = current.copy(
                errorMessage = "Collect Fee is available only when a due amount exists.",
            )
            return
        }
        val feeIds = if (paymentType == RecordPaymentType.COLLECT_FEE) {
            course?.pendingFees?.map { it.id }?.toSet().orEmpty()
        } else {
            emptySet()
        }
        _uiState.value = current.copy(
            selectedPaymentType = paymentType,
            selectedFeeIds = feeIds,
            amount = if (paymentType == RecordPaymentType.COLLECT_FEE) editablePaymentAmount(course?.dueAmount ?: 0.0) else "",
            errorMessage = null,
        )
    }

    fun onFeeSelected(feeId: String, selected: Boolean) {
        val current = _uiState.value
        val updatedIds = current.selectedFeeIds.toMutableSet().apply {
            if (selected) add(feeId) else remove(feeId)
        }
        // Recomputes the amount as the sum of the selected pending fees, whatever the payment
        // type. For fees of 500 and 300, unticking the 300 gives "500". Ids missing from the
        // course add nothing. Without a course the typed amount is kept.
        val newAmount = current.selectedCourse?.let { course ->
            editablePaymentAmount(course.pendingFees.filter { it.id in updatedIds }.sumOf { it.amount })
        } ?: current.amount
        _uiState.value = current.copy(
            selectedFeeIds = updatedIds,
            amount = newAmount,
        )
    }

    fun onChannelSelected(channel: RecordPaymentChannel) {
        _uiState.value = _uiState.value.copy(
            selectedChannel = channel,
        )
    }

    fun onMethodSelected(method: String) {
        _uiState.value = _uiState.value.copy(
            selectedMethod = method,
        )
    }

    fun onAmountChanged(value: String) {
        // Stored text is always filtered, so the amount never holds letters or more than two
        // decimals.
        _uiState.value = _uiState.value.copy(
            amount = filterRecordPaymentAmount(value),
        )
    }

    fun validate(): Boolean {
        val message = validateRecordPayment(_uiState.value)
        // Writing the result into the state lets the screen show the error, or clear it once the
        // form is valid.
        _uiState.value = _uiState.value.copy(errorMessage = message)
        return message == null
    }

    /**
     * Returns null and leaves the error in the state when validation fails. The type is sent as
     * its label, and the fee ids are copied from the set into a list.
     */
    fun createOfflineSubmission(): OfflinePaymentSubmission? {
        if (!validate()) return null
        val state = _uiState.value
        val course = state.selectedCourse ?: return null
        return OfflinePaymentSubmission(
            subscriptionId = course.id,
            paymentType = state.selectedPaymentType.label,
            paymentMethod = state.selectedMethod,
            amount = state.enteredAmount,
            selectedScheduleIds = state.selectedFeeIds.toList(),
        )
    }

    /**
     * Carries no method. validate still requires one while selectedChannel is OFFLINE, so the
     * channel decides whether that check applies.
     */
    fun createOnlineSubmission(): OnlinePaymentSubmission? {
        if (!validate()) return null
        val state = _uiState.value
        val course = state.selectedCourse ?: return null
        return OnlinePaymentSubmission(
            subscriptionId = course.id,
            paymentType = state.selectedPaymentType.label,
            amount = state.enteredAmount,
            selectedScheduleIds = state.selectedFeeIds.toList(),
        )
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }
}
