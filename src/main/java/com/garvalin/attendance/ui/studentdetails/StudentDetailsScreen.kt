/*
 * Shows one student's details under a header with Back and an overflow menu (Record Payment, Sync
 * Device, Pay Now), in four tabs: Profile, Attendance (one month with previous, current and next,
 * stats and day rows), Fees (the subscription's schedules, each cancellable) and Payments (the
 * history with receipts). Two bottom sheets sit on top: the payment sheet, open while the payments
 * state says so, and the device-sync sheet, opened from the menu. All data and actions come from
 * the caller; the business details printed on receipts are read from the stored session.
 */
package com.garvalin.attendance.ui.studentdetails

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.attendance.core.storage.SessionManager
import com.garvalin.attendance.data.model.StudentAttendanceDayDto
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.model.StudentSubscriptionPayment
import com.garvalin.attendance.ui.components.attendanceStatusColor
import com.garvalin.attendance.ui.components.formatAttendanceDuration
import com.garvalin.attendance.ui.components.formatAttendanceStatus
import com.garvalin.attendance.ui.components.formatAttendanceTime
import com.garvalin.attendance.ui.studentdetails.devicesync.ComposableSingletons
import com.garvalin.attendance.ui.studentdetails.devicesync.StudentDeviceSyncUiState
import com.garvalin.attendance.ui.studentdetails.recordpayment.DueAmountCard
import com.garvalin.attendance.ui.studentdetails.recordpayment.FeeSchedule
import com.garvalin.attendance.ui.studentdetails.recordpayment.FeeScheduleItem
import com.garvalin.attendance.ui.studentdetails.recordpayment.PaymentMethodSelector
import com.garvalin.attendance.ui.studentdetails.recordpayment.StudentPaymentSummaryCard
import com.garvalin.attendance.ui.studentdetails.recordpayment.formatPaymentCurrency
import com.garvalin.attendance.ui.theme.appBackground
import com.garvalin.attendance.ui.theme.appDanger
import com.garvalin.attendance.ui.theme.appDivider
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appPrimaryContainer
import com.garvalin.attendance.ui.theme.appSuccess
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary
import com.garvalin.attendance.ui.theme.appWarning
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Tab titles in display order. Their indices are what selectedTab stores, and the when at the tab
 * body maps 0 to Profile, 1 to Attendance, 2 to Fees and any other index to Payments.
 */
private val detailTabs = listOf("Profile", "Attendance", "Fees", "Payments")

/**
 * Holds only three pieces of its own state: the selected tab, whether the overflow menu is open,
 * and whether the device-sync sheet is shown. Everything else arrives through the state objects
 * and callbacks. The payment sheet's visibility is read from paymentsState, so opening or closing
 * it has to go through the caller's callbacks.
 */
@Composable
fun StudentDetailsScreen(
    student: StudentDto,
    attendanceState: StudentAttendanceUiState,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    onGoToCurrentMonth: () -> Unit,
    onAttendanceRefresh: () -> Unit,
    onAttendanceRetry: () -> Unit,
    feeState: StudentFeeUiState,
    onFeeRefresh: () -> Unit,
    onFeeRetry: () -> Unit,
    onCancelSchedule: (StudentSubscriptionPayment) -> Unit,
    paymentsState: StudentPaymentsUiState,
    onPaymentsSearchChanged: (String) -> Unit,
    onPaymentsRefresh: () -> Unit,
    onPaymentsRetry: () -> Unit,
    onPaymentsLoadNextPage: () -> Unit,
    onPaymentsRetryLoadMore: () -> Unit,
    onStartPaymentFlow: (StudentDto) -> Unit,
    onClosePayment: () -> Unit,
    onPaymentMethodChanged: (String) -> Unit,
    onPaymentDateChanged: (String) -> Unit,
    onPaymentAmountChanged: (String) -> Unit,
    onFeeSelectionChanged: (String, Boolean) -> Unit,
    onConfirmPayment: () -> Unit,
    onClearErrorMessage: () -> Unit,
    deviceSyncState: StudentDeviceSyncUiState,
    onDeviceSelected: (String) -> Unit,
    onLoadDevices: () -> Unit,
    onAddStudentToDevice: () -> Unit,
    onRemoveStudentFromDevice: () -> Unit,
    onClearDeviceMessage: () -> Unit,
    onPaymentsAction: () -> Unit,
    onBackClick: () -> Unit,
    onPayNowClick: () -> Unit
) {
    val context = LocalContext.current
    // Receipts print the business name, address and phone saved at login.
    val sessionFlow = remember(context) { SessionManager(context.applicationContext).sessionFlow }
    // Starts as null until the session flow emits. Until then the receipt fields passed to the
    // Payments tab are empty strings rather than missing.
    val session by sessionFlow.collectAsState(initial = null)

    // Saved across configuration changes, so rotating the device keeps the same tab open.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember, so an open menu closes after a configuration change.
    var menuExpanded by remember { mutableStateOf(false) }
    // Saveable like the tab index, so the device sheet reopens after rotation. Its device list
    // still comes from deviceSyncState.
    var showDeviceSheet by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
    ) {
        // Header bar. It stays fixed above the tab row while the tab content below scrolls on its
        // own.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = appSurface,
            shadowElevation = 2.dp
        ) {
            Row(
                modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back and more-options icon contents are passed in as prebuilt lambdas rather
                // than written inline.
                IconButton(onClick = onBackClick, content = backArrowLambda)
                Column(modifier = Modifier.weight(1f)) {
                    // A blank name falls back to "Student", so the title line never renders empty.
                    Text(
                        text = student.name.ifBlank { "Student" },
                        color = appTextPrimary,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A null or blank memberCode shows "Student details"; otherwise it shows, for
                    // example, "ID: M42".
                    Text(
                        text = student.memberCode?.takeIf { it.isNotBlank() }?.let { "ID: $it" } ?: "Student details",
                        color = appTextSecondary,
                        fontSize = 12.sp
                    )
                }
                Box {
                    // The anchoring Box lets the DropdownMenu open next to this icon.
                    IconButton(onClick = { menuExpanded = true }, content = moreOptionsLambda)
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false }
                    ) {
                        // Closes the menu before handing off. The sheet only appears once the
                        // caller sets isPaymentSheetOpen in paymentsState.
                        DropdownMenuItem(
                            text = { Text("Record Payment") },
                            onClick = {
                                menuExpanded = false
                                onStartPaymentFlow(student)
                            }
                        )
                        // Shows the sheet from local state straight away; the device list is
                        // loaded separately.
                        DropdownMenuItem(
                            text = { Text("Sync Device") },
                            onClick = {
                                menuExpanded = false
                                showDeviceSheet = true
                                if (deviceSyncState.devices.isEmpty() && !deviceSyncState.isLoadingDevices) {
                                    onLoadDevices()
                                }
                            }
                        )
                        // Unlike Record Payment, this passes no student; the caller decides what
                        // Pay Now does.
                        DropdownMenuItem(
                            text = { Text("Pay Now") },
                            onClick = {
                                menuExpanded = false
                                onPayNowClick()
                            }
                        )
                    }
                }
            }
        }

        // The selected index drives both the tab indicator and the text weight and colour inside
        // each Tab.
        TabRow(
            selectedTabIndex = selectedTab,
            containerColor = appSurface,
            contentColor = appPrimary
        ) {
            // Rebuilds each Tab from detailTabs, so adding a title here also needs a matching
            // branch in the when below.
            detailTabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    text = {
                        Text(
                            text = title,
                            fontSize = 13.sp,
                            fontWeight = if (selectedTab == index) FontWeight.Bold else FontWeight.Medium,
                            color = if (selectedTab == index) appPrimary else appTextSecondary
                        )
                    }
                )
            }
        }

        // weight(1f) gives the tab body whatever height is left under the header and tab row. Only
        // the selected branch is composed, so switching tabs drops the other tabs' remembered
        // scroll positions.
        Box(modifier = Modifier.weight(1f)) {
            // Each branch receives only the state and callbacks for its own tab.
            when (selectedTab) {
                0 -> StudentProfileTab(student = student)
                1 -> StudentAttendanceTab(
                    state = attendanceState,
                    onPreviousMonth = onPreviousMonth,
                    onNextMonth = onNextMonth,
                    onGoToCurrentMonth = onGoToCurrentMonth,
                    onRefresh = onAttendanceRefresh,
                    onRetry = onAttendanceRetry
                )
                2 -> StudentFeesTab(
                    state = feeState,
                    onRefresh = onFeeRefresh,
                    onRetry = onFeeRetry,
                    onCancelSchedule = onCancelSchedule
                )
                else -> Column(modifier = Modifier.fillMaxSize()) {
                    // This button row sits above the payments list and is only shown on the
                    // Payments tab.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, top = 12.dp),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // Calls onPaymentsAction, a separate callback from the menu's
                        // onStartPaymentFlow, even though both start a payment from the user's
                        // point of view.
                        Button(
                            onClick = onPaymentsAction,
                            colors = ButtonDefaults.buttonColors(containerColor = appPrimary, contentColor = Color.White)
                        ) {
                            Text("New Payment")
                        }
                    }
                    // The weighted Box gives the payments list the height left below the New
                    // Payment row, so the list can scroll.
                    Box(modifier = Modifier.weight(1f)) {
                        // Business name, address and phone come from the session with orEmpty.
                        // While the session is null or lacks a field, the payments screen gets an
                        // empty string.
                        StudentPaymentsScreen(
                            student = student,
                            businessName = session?.businessName.orEmpty(),
                            businessAddress = session?.businessAddress.orEmpty(),
                            businessPhone = session?.businessPhone.orEmpty(),
                            state = paymentsState,
                            onSearchChanged = onPaymentsSearchChanged,
                            onRefreshClick = onPaymentsRefresh,
                            onRetryClick = onPaymentsRetry,
                            onLoadNextPage = onPaymentsLoadNextPage,
                            onRetryLoadMore = onPaymentsRetryLoadMore
                        )
                    }
                }
            }
        }
    }

    // Composed only while the payments state says the sheet is open. Dismissing it calls
    // onClosePayment, and the caller must clear the flag for it to disappear.
    if (paymentsState.isPaymentSheetOpen) {
        StudentPaymentSheet(
            student = student,
            state = paymentsState,
            onClose = onClosePayment,
            onFeeSelectionChanged = onFeeSelectionChanged,
            onPaymentMethodChanged = onPaymentMethodChanged,
            onPaymentDateChanged = onPaymentDateChanged,
            onPaymentAmountChanged = onPaymentAmountChanged,
            onConfirm = onConfirmPayment,
            onClearError = onClearErrorMessage
        )
    }

    // The device sheet is shown from local state. Dismissing it both hides it and asks the caller
    // to clear any device message, so stale success or error text is gone on the next open.
    if (showDeviceSheet) {
        StudentDeviceSyncSheet(
            student = student,
            state = deviceSyncState,
            onDismiss = {
                showDeviceSheet = false
                onClearDeviceMessage()
            },
            onDeviceSelected = onDeviceSelected,
            onLoadDevices = onLoadDevices,
            onAddStudentToDevice = onAddStudentToDevice,
            onRemoveStudentFromDevice = onRemoveStudentFromDevice
        )
    }
}

/**
 * The month header steps back freely; Next and This Month are disabled on the current month,
 * matching the view model, which never passes it.
 */
@Composable
private fun StudentAttendanceTab(
    state: StudentAttendanceUiState,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    onGoToCurrentMonth: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit
) {
    // YearMonth compares by year and then month. Any selected month at or after the present one
    // counts as current, and that disables Next and This Month. A month one earlier leaves both
    // enabled.
    val onCurrentMonth = state.selectedMonth >= YearMonth.now()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The month card is always the first list item, whatever the loading, error or empty state
        // below it.
        item(key = "month") {
            DetailCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = state.selectedMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)),
                        modifier = Modifier.weight(1f),
                        color = appTextPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Refresh is disabled only while loading; Previous, This Month and Next stay
                    // usable during a load.
                    TextButton(onClick = onRefresh, enabled = !state.isLoading) { Text("Refresh") }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Previous has no enabled condition, so the user can page back without limit.
                    TextButton(onClick = onPreviousMonth) { Text("Previous") }
                    TextButton(onClick = onGoToCurrentMonth, enabled = !onCurrentMonth) { Text("This Month") }
                    TextButton(onClick = onNextMonth, enabled = !onCurrentMonth) { Text("Next") }
                }
                HorizontalDivider(color = appDivider)
                Spacer(modifier = Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Each stat takes an equal quarter of the row through the RowScope weight in
                    // AttendanceStat.
                    AttendanceStat("Scheduled", state.stats.scheduledDays.toString())
                    AttendanceStat("Attended", state.stats.attendedDays.toString())
                    AttendanceStat("Absent", state.stats.absentDays.toString())
                    AttendanceStat("Open", state.stats.openDays.toString())
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Total minutes go through the shared duration formatter, so this line reads the
                // same way as each day card's duration.
                Text(
                    text = "Recorded days: ${state.stats.recordedDays} • Total time: ${formatAttendanceDuration(state.stats.totalDurationMinutes)}",
                    color = appTextSecondary,
                    fontSize = 12.sp
                )
            }
        }

        when {
            // The branches are checked in order. A load in progress hides both the error and any
            // rows already held, and an error hides rows too. The rows appear only when neither
            // applies and the list is non-empty.
            state.isLoading -> item(key = "loading") {
                CenteredMessage { CircularProgressIndicator(color = appPrimary) }
            }

            state.errorMessage != null -> item(key = "error") {
                // The Retry button here calls onRetry, which is separate from the month card's
                // Refresh.
                ErrorMessage(message = state.errorMessage, onRetry = onRetry)
            }

            // The empty message appears only after loading has finished without an error.
            state.rows.isEmpty() -> item(key = "empty") {
                CenteredMessage { Text("No attendance recorded this month.", color = appTextSecondary, fontSize = 14.sp) }
            }

            else -> items(state.rows) { day -> AttendanceDayCard(day) }
        }
    }
}

/**
 * Declared on RowScope so that weight(1f) is available. Every stat placed in the same Row gets an
 * equal share of its width.
 */
@Composable
private fun RowScope.AttendanceStat(label: String, value: String) {
    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The number is drawn above the label, larger and in the primary colour.
        Text(text = value, color = appPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(text = label, color = appTextSecondary, fontSize = 11.sp)
    }
}

/**
 * One card per attendance day. The header row holds the date and status; below it are courses,
 * first check-in and last check-out, and the duration with the session count.
 */
@Composable
private fun AttendanceDayCard(day: StudentAttendanceDayDto) {
    DetailCard {
        // The date takes the remaining width, pushing the status pill to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = formatDay(day.attendanceDate),
                modifier = Modifier.weight(1f),
                color = appTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            StatusLabel(day.status)
        }
        // Prefers the non-blank entries of courseTitles and falls back to the single courseTitle
        // only when that list has none. For example, ["", "Yoga"] shows "Yoga", while an empty
        // list with courseTitle "Art" shows "Art".
        val courses = day.courseTitles.filter { it.isNotBlank() }.ifEmpty { listOfNotNull(day.courseTitle?.takeIf { it.isNotBlank() }) }
        // If both sources are blank or missing, the course line is left out rather than shown
        // empty.
        if (courses.isNotEmpty()) {
            Text(text = courses.joinToString(", "), color = appTextSecondary, fontSize = 12.sp)
        }
        Spacer(modifier = Modifier.height(6.dp))
        // Both times go through the shared attendance time formatter, including how it renders a
        // missing check-in or check-out.
        Text(
            text = "In ${formatAttendanceTime(day.firstCheckInAt)} • Out ${formatAttendanceTime(day.lastCheckOutAt)}",
            color = appTextPrimary,
            fontSize = 13.sp
        )
        // sessionCount is printed as given, with no formatting.
        Text(
            text = "Duration ${formatAttendanceDuration(day.totalDurationMinutes)} • Sessions ${day.sessionCount}",
            color = appTextSecondary,
            fontSize = 12.sp
        )
    }
}

/**
 * Cancelled schedules are not listed, so cancelling one removes it from the tab once the list
 * reloads. Paid schedules show no Cancel action.
 */
@Composable
private fun StudentFeesTab(
    state: StudentFeeUiState,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onCancelSchedule: (StudentSubscriptionPayment) -> Unit
) {
    // A schedule is hidden when scheduleCancelled is true or when its status reads "cancelled" in
    // any case. A null scheduleCancelled or a null status does not hide it.
    val schedules = state.fees.filter {
        it.scheduleCancelled != true && !it.status.equals("cancelled", ignoreCase = true)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The header item stays at the top in every state, so Refresh is always reachable.
        item(key = "header") {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = state.subscriptionCode?.let { "Subscription $it" } ?: "Fee schedules",
                        modifier = Modifier.weight(1f),
                        color = appTextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Refresh is disabled during both a full load and a refresh, so a second
                    // request cannot start while one is running.
                    TextButton(onClick = onRefresh, enabled = !state.isLoading && !state.isRefreshing) { Text("Refresh") }
                }
                // A refresh shows a thin bar under the header while the existing schedules stay
                // listed.
                if (state.isRefreshing) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = appPrimary)
                }
            }
        }

        when {
            // Unlike the attendance tab, the spinner and full error replace the list only when no
            // schedules are held. A load or error that happens while schedules are held leaves
            // them on screen.
            state.isLoading && schedules.isEmpty() -> item(key = "loading") {
                CenteredMessage { CircularProgressIndicator(color = appPrimary) }
            }

            // A full-width error with Retry only when there is nothing to list; otherwise the
            // error is shown inline further down.
            state.errorMessage != null && schedules.isEmpty() -> item(key = "error") {
                ErrorMessage(message = state.errorMessage, onRetry = onRetry)
            }

            schedules.isEmpty() -> item(key = "empty") {
                CenteredMessage { Text("No fee schedules found.", color = appTextSecondary, fontSize = 14.sp) }
            }

            else -> {
                // When schedules are listed and an error also exists, for example a failed cancel
                // or refresh, the message appears above them in red.
                state.errorMessage?.let { message ->
                    item(key = "inline_error") { Text(text = message, color = appDanger, fontSize = 12.sp) }
                }
                // Cancel buttons are disabled during a load or refresh, so a schedule cannot be
                // cancelled against a list that is being replaced.
                items(schedules) { fee ->
                    FeeScheduleCard(
                        fee = fee,
                        enabled = !state.isRefreshing && !state.isLoading,
                        onCancel = { onCancelSchedule(fee) }
                    )
                }
            }
        }
    }
}

@Composable
private fun FeeScheduleCard(
    fee: StudentSubscriptionPayment,
    enabled: Boolean,
    onCancel: () -> Unit
) {
    // Null amounts count as zero for both display and the balance fallback.
    val amount = fee.amount ?: 0.0
    val paid = fee.paidAmount ?: 0.0
    // A balance from the server is used as given. Otherwise it is amount minus paid, clamped at
    // zero: 1000 with 400 paid gives 600, and 1000 with 1200 paid gives 0.
    val remaining = fee.remainingAmount ?: (amount - paid).coerceAtLeast(0.0)
    // Case-insensitive and false for a null status, so only an explicit paid status hides the
    // Cancel action.
    val isPaid = fee.status.equals("paid", ignoreCase = true)

    DetailCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Uses label, then chargeLabel, then "Fee", skipping blank values at each step.
                Text(
                    text = fee.label?.takeIf { it.isNotBlank() } ?: fee.chargeLabel?.takeIf { it.isNotBlank() } ?: "Fee",
                    color = appTextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // take(10) keeps only the first ten characters, which cuts a date-time string down
                // to its date part. A null or blank due date reads "Due date not set".
                Text(
                    text = "Due ${fee.dueDate?.take(10)?.takeIf { it.isNotBlank() } ?: "date not set"}",
                    color = appTextSecondary,
                    fontSize = 12.sp
                )
            }
            // A null status is shown as "pending".
            StatusLabel(fee.status ?: "pending")
        }
        Spacer(modifier = Modifier.height(8.dp))
        // All three figures go through formatPaymentCurrency, so they share one currency format.
        Text(
            text = "Amount ${formatPaymentCurrency(amount)} • Paid ${formatPaymentCurrency(paid)} • Balance ${formatPaymentCurrency(remaining)}",
            color = appTextPrimary,
            fontSize = 13.sp
        )
        // The Cancel action is shown for every status except paid, including overdue and pending.
        if (!isPaid) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onCancel, enabled = enabled) {
                    // The label colour follows enabled, greying out during a load or refresh.
                    Text("Cancel Schedule", color = if (enabled) appDanger else appTextSecondary)
                }
            }
        }
    }
}

/**
 * The sheet shows itself through showPaymentSheet and cannot be swiped away while a payment is
 * being recorded. It lists the pending schedules to tick, then method, date and amount; Confirm
 * sends them and the view model's error shows above the buttons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StudentPaymentSheet(
    student: StudentDto,
    state: StudentPaymentsUiState,
    onClose: () -> Unit,
    onFeeSelectionChanged: (String, Boolean) -> Unit,
    onPaymentMethodChanged: (String) -> Unit,
    onPaymentDateChanged: (String) -> Unit,
    onPaymentAmountChanged: (String) -> Unit,
    onConfirm: () -> Unit,
    onClearError: () -> Unit
) {
    // rememberUpdatedState lets the confirmValueChange lambda, which the sheet state captures only
    // once, read the latest recording flag on each swipe.
    val isRecording by rememberUpdatedState(state.isRecordingPayment)
    // The sheet has no half-open stop. The only move it refuses is going to Hidden while a payment
    // is being recorded, so a swipe or outside tap cannot close it mid-request.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value -> value != SheetValue.Hidden || !isRecording }
    )
    // Keyed on the sheet state, so the show call runs once when the sheet enters composition, not
    // on every recomposition.
    LaunchedEffect(sheetState) { showPaymentSheet(sheetState) }

    // onDismissRequest only asks the caller to close the sheet. Removal happens when
    // isPaymentSheetOpen turns false.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = appBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(text = "Record Payment", color = appTextPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            StudentPaymentSummaryCard(student = student)

            // While pending fees are being fetched, only a spinner row shows, and the fee list,
            // method, date and amount fields are all left out.
            if (state.isFetchingFee) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = appPrimary, strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.size(10.dp))
                    Text(text = "Loading pending fees...", color = appTextSecondary, fontSize = 13.sp)
                }
            } else if (state.pendingFeesForSelection.isNotEmpty()) {
                // The due amount sums every pending fee, not just the ticked ones, with a null
                // dueAmount counted as zero. For example, fees of 500, 300 and null show 800.
                DueAmountCard(
                    courseName = state.selectedFeeForPayment?.courseName?.takeIf { it.isNotBlank() } ?: "Pending fees",
                    dueAmount = state.pendingFeesForSelection.sumOf { it.dueAmount ?: 0.0 }
                )
                SheetSectionTitle("Pending fees")
                // Each fee's selection is keyed by its id, and ticking or unticking reports that
                // id and the new value to the caller, who holds selectedFeeIds.
                state.pendingFeesForSelection.forEach { fee ->
                    val feeId = fee._id.orEmpty()
                    // Here the label falls back to chargeLabel without a blank check, so a blank
                    // chargeLabel is shown as is rather than replaced by "Fee".
                    FeeScheduleItem(
                        fee = FeeSchedule(
                            id = feeId,
                            label = fee.label?.takeIf { it.isNotBlank() } ?: fee.chargeLabel ?: "Fee",
                            amount = fee.dueAmount ?: 0.0,
                            status = fee.status.orEmpty(),
                            dueDate = fee.dueDate?.take(10)
                        ),
                        isSelected = feeId in state.selectedFeeIds,
                        onSelectionChange = { selected -> onFeeSelectionChanged(feeId, selected) }
                    )
                }

                // The selected method is held by the caller; this selector only reports the
                // choice.
                SheetSectionTitle("Payment method")
                PaymentMethodSelector(
                    selectedMethod = state.paymentMethod,
                    onMethodSelected = onPaymentMethodChanged
                )

                // The date is free text, labelled with the expected yyyy-MM-dd pattern. This sheet
                // passes it through unchecked.
                OutlinedTextField(
                    value = state.paymentDate,
                    onValueChange = onPaymentDateChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Payment date (yyyy-MM-dd)") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp)
                )
                // The decimal keyboard only suggests the input type; the amount stays a string in
                // state and reaches the caller unparsed.
                OutlinedTextField(
                    value = state.paymentAmount,
                    onValueChange = onPaymentAmountChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Amount") },
                    prefix = { Text("₹") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    shape = RoundedCornerShape(14.dp)
                )
            }

            // The error shows whenever paymentError is set, even while fees are loading. Dismiss
            // asks the caller to clear it.
            state.paymentError?.let { error ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = error, modifier = Modifier.weight(1f), color = appDanger, fontSize = 13.sp)
                    TextButton(onClick = onClearError) { Text("Dismiss") }
                }
            }

            // Cancel and Confirm split the row 40 to 60.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cancel is disabled while recording, matching the swipe lock on the sheet.
                OutlinedButton(
                    onClick = onClose,
                    modifier = Modifier.weight(0.4f),
                    enabled = !state.isRecordingPayment
                ) {
                    Text("Cancel")
                }
                // Confirm needs no recording in progress, fees not being fetched, and at least one
                // pending fee. It does not require any fee to be ticked; that check, if any, is
                // left to the caller.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.weight(0.6f),
                    enabled = !state.isRecordingPayment && !state.isFetchingFee && state.pendingFeesForSelection.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = appPrimary, contentColor = Color.White)
                ) {
                    // While recording, a small spinner appears beside the Confirm label inside the
                    // button.
                    if (state.isRecordingPayment) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.size(8.dp))
                    }
                    Text("Confirm")
                }
            }
        }
    }
}

/**
 * Lists the account's devices to pick one, then queues the student onto it or off it. Messages
 * from the view model show under the list; closing the sheet clears them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StudentDeviceSyncSheet(
    student: StudentDto,
    state: StudentDeviceSyncUiState,
    onDismiss: () -> Unit,
    onDeviceSelected: (String) -> Unit,
    onLoadDevices: () -> Unit,
    onAddStudentToDevice: () -> Unit,
    onRemoveStudentFromDevice: () -> Unit
) {
    // The sheet state is remembered inside this call. Unlike the payment sheet, any swipe or
    // outside tap dismisses it, including during a submit.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = appSurface,
        dragHandle = ComposableSingletons.dragHandle
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The title row shows the student's name under "Device Sync".
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.size(38.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = appPrimaryContainer,
                    content = ComposableSingletons.deviceIcon
                )
                Spacer(modifier = Modifier.size(11.dp))
                Column {
                    Text(text = "Device Sync", color = appTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(text = student.name, color = appTextSecondary, fontSize = 12.sp)
                }
            }

            when {
                // The loading row replaces the device list entirely, so no device can be picked
                // until the load ends.
                state.isLoadingDevices -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = appPrimary, strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.size(10.dp))
                    Text(text = "Loading devices...", color = appTextSecondary, fontSize = 13.sp)
                }

                // With no devices, the "none found" text is left out when an error exists, since
                // the error text shown below already explains the empty list. Retry is offered
                // either way.
                state.devices.isEmpty() -> {
                    if (state.errorMessage == null) {
                        Text(text = "No biometric devices found.", color = appTextSecondary, fontSize = 13.sp)
                    }
                    OutlinedButton(onClick = onLoadDevices, content = ComposableSingletons.retryButtonContent)
                }

                else -> state.devices.forEach { device ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !state.isSubmitting) { onDeviceSelected(device.id) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = device.id == state.selectedDeviceId,
                            onClick = { onDeviceSelected(device.id) },
                            enabled = !state.isSubmitting,
                            colors = RadioButtonDefaults.colors(selectedColor = appPrimary)
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            // The title falls back from setupName to serialNumber to "Device",
                            // skipping blank values.
                            Text(
                                text = device.setupName.ifBlank { device.serialNumber.ifBlank { "Device" } },
                                color = appTextPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                            // Joins the non-blank model and serial with a bullet. A model "K40"
                            // with a blank serial gives "K40", and both blank give "No device
                            // details".
                            Text(
                                text = listOf(device.deviceModel, device.serialNumber)
                                    .filter { it.isNotBlank() }
                                    .joinToString(" • ")
                                    .ifBlank { "No device details" },
                                color = appTextSecondary,
                                fontSize = 12.sp
                            )
                        }
                        // Inactive devices are marked but can still be selected.
                        if (!device.isActive) {
                            Text(text = "Inactive", color = appWarning, fontSize = 11.sp)
                        }
                    }
                }
            }

            // The submit bar appears under the list, above the messages.
            if (state.isSubmitting) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = appPrimary)
            }
            // Error and success are checked separately, so both lines show if the state holds
            // both.
            state.errorMessage?.let { Text(text = it, color = appDanger, fontSize = 13.sp) }
            state.successMessage?.let { Text(text = it, color = appSuccess, fontSize = 13.sp) }

            // Both actions are disabled during a device load or a submit. They do not check
            // whether a device has been selected; that is left to the caller.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(
                    onClick = onRemoveStudentFromDevice,
                    modifier = Modifier.weight(1f),
                    enabled = !state.isSubmitting && !state.isLoadingDevices
                ) {
                    Text("Remove from Device", maxLines = 1)
                }
                Button(
                    onClick = onAddStudentToDevice,
                    modifier = Modifier.weight(1f),
                    enabled = !state.isSubmitting && !state.isLoadingDevices,
                    colors = ButtonDefaults.buttonColors(containerColor = appPrimary, contentColor = Color.White)
                ) {
                    Text("Add to Device", maxLines = 1)
                }
            }
        }
    }
}

/**
 * Shared card frame for the month header, day rows and fee schedules. The content is laid out in a
 * padded Column, so children stack vertically.
 */
@Composable
private fun DetailCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            content()
        }
    }
}

/**
 * Centres a spinner or short message with vertical padding. Inside a LazyColumn item it does not
 * fill the screen height.
 */
@Composable
private fun CenteredMessage(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * Full-width error with a Retry button, used by the attendance and fees tabs when they have
 * nothing else to show.
 */
@Composable
private fun ErrorMessage(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = message, color = appDanger, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(10.dp))
        OutlinedButton(onClick = onRetry) { Text("Retry") }
    }
}

/**
 * Small bold heading used between sections of the payment sheet.
 */
@Composable
private fun SheetSectionTitle(title: String) {
    Text(text = title, color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * An attendance or fee status as a pill, worded as the attendance rows word it; paid and completed
 * fees read green and overdue ones red, other statuses take the attendance rows' colour.
 */
@Composable
private fun StatusLabel(status: String) {
    // The wording always comes from the attendance formatter, even for fee statuses.
    val text = formatAttendanceStatus(status)
    // The status is trimmed and lowercased before matching, so " Paid " and "PAID" both read
    // green. Anything other than paid, completed or overdue falls through to the attendance
    // colour.
    val color = when (status.trim().lowercase()) {
        "paid", "completed" -> appSuccess
        "overdue" -> appDanger
        else -> attendanceStatusColor(status)
    }
    // The pill background is the same colour at 12% opacity, so the text keeps the full colour on
    // a light tint.
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.12f)) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Formats a day for the attendance cards; used only there.
 */
private fun formatDay(value: String): String =
    try {
        // Keeps the first ten characters, so a date with a time part still parses as an ISO date,
        // then prints it as weekday, day, month and year in English.
        LocalDate.parse(value.take(10)).format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.ENGLISH))
    } catch (_: Exception) {
        // Any parse failure shows the raw value unchanged, and a blank value shows "Date
        // unavailable".
        value.ifBlank { "Date unavailable" }
    }
