/*
 * Holds the whole form as one immutable value, and the amount stays raw text that the getters
 * parse.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

data class RecordPaymentUiState(
    val courses: List<RecordPaymentCourse> = emptyList(),
    val selectedCourse: RecordPaymentCourse? = null,
    val selectedPaymentType: RecordPaymentType = RecordPaymentType.OTHER,
    val selectedChannel: RecordPaymentChannel = RecordPaymentChannel.OFFLINE,
    val selectedMethod: String = "Cash",
    val amount: String = "",
    val selectedFeeIds: Set<String> = emptySet(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
) {
    /**
     * A null selected course counts as no due, giving false.
     */
    val selectedCourseHasDue: Boolean
        get() = (selectedCourse?.dueAmount ?: 0.0) > 0.0

    /**
     * Blank or unparsable text such as "12a" reads as 0.0 instead of throwing.
     */
    val enteredAmount: Double
        get() = amount.toDoubleOrNull() ?: 0.0
}
