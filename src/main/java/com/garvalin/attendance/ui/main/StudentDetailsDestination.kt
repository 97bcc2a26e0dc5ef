/*
 * Wires one student's details screen to four separately scoped view models for attendance, fees,
 * payments and device sync. Each one comes from the current ViewModelStoreOwner under a string key
 * built from the student id or the linked customer id. Opening the same student again reuses the
 * existing instance and the state it already loaded. Each view model's UI state flow is collected
 * into Compose state and passed to the screen along with bound method references as callbacks. A
 * user action goes straight to the view model that owns it, and the new state it emits recomposes
 * the screen.
 */
package com.garvalin.attendance.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.repository.AttendanceRepository
import com.garvalin.attendance.data.repository.BiometricDeviceRepository
import com.garvalin.attendance.data.repository.FeesRepository
import com.garvalin.attendance.data.repository.StudentPaymentsRepository
import com.garvalin.attendance.ui.studentdetails.StudentAttendanceViewModel
import com.garvalin.attendance.ui.studentdetails.StudentAttendanceViewModelFactory
import com.garvalin.attendance.ui.studentdetails.StudentDetailsScreen
import com.garvalin.attendance.ui.studentdetails.StudentFeeViewModel
import com.garvalin.attendance.ui.studentdetails.StudentFeeViewModelFactory
import com.garvalin.attendance.ui.studentdetails.StudentPaymentsViewModel
import com.garvalin.attendance.ui.studentdetails.StudentPaymentsViewModelFactory
import com.garvalin.attendance.ui.studentdetails.devicesync.StudentDeviceSyncViewModel
import com.garvalin.attendance.ui.studentdetails.devicesync.StudentDeviceSyncViewModelFactory

// Creates the attendance, payments, fee and device sync view models for a student and passes
// their state and actions to the student details screen.
@Composable
internal fun StudentDetailsDestination(
    student: StudentDto,
    accountTypeId: String,
    attendanceRepository: AttendanceRepository,
    studentPaymentsRepository: StudentPaymentsRepository,
    feesRepository: FeesRepository,
    biometricDeviceRepository: BiometricDeviceRepository,
    onBackClick: () -> Unit,
    onPayNowClick: () -> Unit
) {
    // A missing linked customer id becomes an empty string, so the attendance and payments
    // factories and the payments key always get a non-null String.
    val linkedCustomerId = student.linkedCustomerId.orEmpty()

    // ── Attendance calendar ViewModel (keyed by student) ──
    val attendanceVM: StudentAttendanceViewModel = viewModel(
        key = "student_attendance_${student.id}",
        factory = StudentAttendanceViewModelFactory(
            repository     = attendanceRepository,
            accountTypeId  = accountTypeId,
            customerId     = linkedCustomerId,
            studentId      = student.id
        )
    )
    // The factory only runs when no view model with this key is in the store yet. A later
    // recomposition with a different accountTypeId or repository keeps the first instance.
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and
    // reading through the delegate makes this composable recompose on each new state.
    val attendanceState by attendanceVM.uiState.collectAsStateWithLifecycle()

    // ── Student payments ViewModel (keyed by linked customer) ─────────
    val paymentsVM: StudentPaymentsViewModel = viewModel(
        key = "student_payments_${linkedCustomerId}",
        factory = StudentPaymentsViewModelFactory(
            repository     = studentPaymentsRepository,
            feesRepository = feesRepository,
            accountTypeId  = accountTypeId,
            customerId     = linkedCustomerId
        )
    )
    // Payments are keyed by linked customer rather than by student. Two students with the same
    // linkedCustomerId therefore share one payments view model and its state within a store owner.
    // This view model gets the fees repository as well as the payments repository.
    val paymentsState by paymentsVM.uiState.collectAsStateWithLifecycle()

    // ── Fee ViewModel (keyed by student) ──────
    val feeVM: StudentFeeViewModel = viewModel(
        key = "student_fee_${student.id}",
        factory = StudentFeeViewModelFactory(
            feesRepository = feesRepository,
            accountTypeId  = accountTypeId,
            student        = student
        )
    )
    // The fee view model is seeded with the whole student object. Because its factory runs once
    // per key, a changed student passed here later does not reach an instance that already exists.
    val feeState by feeVM.uiState.collectAsStateWithLifecycle()

    // ── Device sync ViewModel ─────────────────────────────────────────────────
    val deviceVM: StudentDeviceSyncViewModel = viewModel(
        key = "student_device_sync_${student.id}",
        factory = StudentDeviceSyncViewModelFactory(
            repository  = biometricDeviceRepository,
            accountTypeId = accountTypeId,
            studentId   = student.id
        )
    )
    // Device sync is keyed by the student id, like attendance and fee.
    val deviceState by deviceVM.uiState.collectAsStateWithLifecycle()

    // The callbacks are bound method references on the instances above, so they keep targeting the
    // same view models across recompositions. Only onPaymentsAction is a new lambda on each
    // recomposition; it captures the current student and forwards it to openPaymentsPortal.
    StudentDetailsScreen(
        student                   = student,
        // attendance
        attendanceState           = attendanceState,
        onPreviousMonth           = attendanceVM::previousMonth,
        onNextMonth               = attendanceVM::nextMonth,
        onGoToCurrentMonth        = attendanceVM::goToCurrentMonth,
        onAttendanceRefresh       = attendanceVM::refresh,
        onAttendanceRetry         = attendanceVM::retry,
        // fee
        feeState                  = feeState,
        onFeeRefresh              = feeVM::refresh,
        onFeeRetry                = feeVM::retry,
        onCancelSchedule          = feeVM::cancelSchedule,
        // payments
        paymentsState             = paymentsState,
        onPaymentsSearchChanged   = paymentsVM::onSearchChanged,
        onPaymentsRefresh         = paymentsVM::refresh,
        onPaymentsRetry           = paymentsVM::retry,
        onPaymentsLoadNextPage    = paymentsVM::loadNextPage,
        onPaymentsRetryLoadMore   = paymentsVM::retryLoadMore,
        onStartPaymentFlow        = paymentsVM::startPaymentFlow,
        onClosePayment            = paymentsVM::closePayment,
        onPaymentMethodChanged    = paymentsVM::onPaymentMethodChanged,
        onPaymentDateChanged      = paymentsVM::onPaymentDateChanged,
        onPaymentAmountChanged    = paymentsVM::onPaymentAmountChanged,
        onFeeSelectionChanged     = paymentsVM::onFeeSelectionChanged,
        onConfirmPayment          = paymentsVM::confirmPayment,
        onClearErrorMessage       = paymentsVM::clearErrorMessage,
        // device sync
        deviceSyncState           = deviceState,
        onDeviceSelected          = deviceVM::onDeviceSelected,
        onLoadDevices             = deviceVM::loadDevices,
        onAddStudentToDevice      = deviceVM::addStudentToDevice,
        onRemoveStudentFromDevice = deviceVM::removeStudentFromDevice,
        onClearDeviceMessage      = deviceVM::clearMessage,
        onPaymentsAction          = { paymentsVM.openPaymentsPortal(student) },
        onBackClick               = onBackClick,
        onPayNowClick             = onPayNowClick
    )
}
