/*
 * Loads the outstanding fee schedules behind a fee's subscription and writes them into the view
 * model's UI state. It resolves a subscription identifier from the fee and fetches the details
 * through the view model's repository. Each payment row that still owes money becomes a StudentFee
 * that carries the original fee's student and customer fields, and the first such row is
 * preselected. Every exception, including those thrown here for missing data, becomes the error
 * message with the schedules cleared, and both paths set isLoading to false.
 */
package com.garvalin.attendance.ui.fees

import com.garvalin.attendance.data.model.StudentFee

class FeesViewModelOpenPayment1(
    private val fee: StudentFee,
    private val viewModel: FeesViewModel
) {
    suspend operator fun invoke() {
            try {
                // subscriptionCode wins over subscriptionId, and an identifier that is blank after
                // trimming is treated as missing.
                val subscriptionIdentifier = fee.subscriptionCode ?: fee.subscriptionId
                val subscription = subscriptionIdentifier?.trim()?.takeIf { it.isNotBlank() }
                    ?: throw Exception("Subscription ID is missing")
                val response = viewModel.repository.getSubscriptionDetails(viewModel.accountTypeId, subscription)
                val subscriptionDetails = response.subscription
                    ?: throw Exception("Subscription details not found")
                // The repository is queried with the code or identifier, but the details' own id
                // is what goes into the UI state and into every row.
                val subscriptionMongoId = subscriptionDetails.id?.trim()?.takeIf { it.isNotBlank() }
                    ?: throw Exception("Subscription MongoDB ID is missing")
                // Payments from the response are used when non-empty, otherwise those embedded in
                // the details; if both are null or empty, the error message below is set.
                val allRows = response.payments.orEmpty().ifEmpty {
                    subscriptionDetails.paymentsData.orEmpty()
                }
                // Rows without a usable id are dropped because selection works by id.
                val eligibleRows = allRows.mapNotNull { payment ->
                    val paymentId = payment.id?.trim().orEmpty().takeIf { it.isNotBlank() }
                        ?: return@mapNotNull null
                    // A server-given remainingAmount is used as is; otherwise amount minus
                    // paidAmount is clamped at zero, so amount 500 and paid 200 give 300, and paid
                    // 600 gives 0, which is then skipped.
                    val remaining = payment.remainingAmount
                        ?: ((payment.amount ?: 0.0) - (payment.paidAmount ?: 0.0))
                            .coerceAtLeast(0.0)
                    val status = payment.status?.trim()?.lowercase().orEmpty()
                    // The status check ignores case, so "Paid" is excluded like "paid".
                    if (
                        payment.scheduleCancelled == true ||
                        status in listOf("paid", "cancelled") ||
                        remaining <= 0
                    ) {
                        return@mapNotNull null
                    }
                    StudentFee(
                        _id = paymentId,
                        customerId = fee.customerId,
                        courseId = subscriptionDetails.courseId?.id,
                        subscriptionId = subscriptionMongoId,
                        subscriptionCode = subscriptionDetails.subscriptionID ?: subscription,
                        studentId = fee.studentId,
                        studentName = fee.studentName,
                        studentMemberCode = fee.studentMemberCode,
                        studentPhone = fee.studentPhone,
                        courseTitle = subscriptionDetails.courseId?.title,
                        courseType = subscriptionDetails.courseType,
                        entryType = payment.entryType,
                        chargeLabel = payment.chargeLabel?.trim()?.takeIf { it.isNotBlank() },
                        periodNumber = payment.periodNumber,
                        periodKey = payment.periodKey,
                        label = payment.label,
                        amount = payment.amount,
                        paidAmount = payment.paidAmount,
                        dueDate = payment.dueDate,
                        status = payment.status,
                        paymentType = payment.paymentType,
                        paymentMethod = payment.paymentMethod,
                        notes = payment.notes,
                        remainingAmount = remaining
                    )
                }
                // Only the first eligible row is preselected, and the amount below is computed for
                // that single selection.
                val preselectedId = eligibleRows.firstOrNull()?._id?.takeIf { it.isNotBlank() }

                // When no row is eligible, selectedFee falls back to the fee that was passed in.
                viewModel._uiState.value = viewModel._uiState.value.copy(
                    selectedFee = eligibleRows.firstOrNull() ?: fee,
                    subscriptionId = subscriptionMongoId,
                    availableSchedules = eligibleRows,
                    selectedScheduleIds = setOfNotNull(preselectedId),
                    isLoading = false,
                    errorMessage = if (eligibleRows.isEmpty()) {
                        "No outstanding fee schedules found."
                    } else {
                        null
                    },
                    effectiveAmount = viewModel.calculateSelectedAmount(eligibleRows, setOfNotNull(preselectedId)),
                    subscriptionDaysMessage = ""
                )
            } catch (e: Exception) {
                // On failure, selectedFee and effectiveAmount keep their previous values, and only
                // the schedule fields and the error message change.
                viewModel._uiState.value = viewModel._uiState.value.copy(
                    subscriptionId = null,
                    availableSchedules = emptyList(),
                    selectedScheduleIds = emptySet(),
                    isLoading = false,
                    errorMessage = e.message ?: "Unable to load fee schedules."
                )
            }
        }
}
