/*
 * Backs a monthly fees screen: it loads a student's fee rows for one month, page by page, from the
 * repository. It also drives a payment sheet where one fee is settled offline, or an online
 * payment link and QR value are created or sent. All screen state lives in one immutable
 * FeesUiState held in a MutableStateFlow. Every handler copies the current value with a few
 * changed fields and publishes it through uiState. Search, status and month changes update state
 * and then call loadFees. In the sheet, openPayment must run first to set the fee and subscription
 * id, and later edits rebuild the online session while the mode is Online.
 */
package com.garvalin.attendance.ui.fees

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvalin.attendance.data.model.AddPaymentScheduleRequest
import com.garvalin.attendance.data.model.CancelCoursePaymentScheduleRequest
import com.garvalin.attendance.data.model.CreateSubscriptionPaymentSessionRequest
import com.garvalin.attendance.data.model.RecordSubscriptionPaymentRequest
import com.garvalin.attendance.data.model.SendCoursePaymentReminderRequest
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.model.StudentFee
import com.garvalin.attendance.data.model.StudentFeesResponse
import com.garvalin.attendance.data.model.StudentSubscriptionDetails
import com.garvalin.attendance.data.model.StudentSubscriptionDetailsResponse
import com.garvalin.attendance.data.repository.FeesRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

/**
 * accountTypeId is fixed for the ViewModel's life and goes into every repository request.
 */
class FeesViewModel(
    private val repository: FeesRepository,
    private val accountTypeId: String
) : ViewModel() {

    /**
     * Writers read the current value and copy it. Coroutines that captured an earlier snapshot in
     * a local `state` take their request inputs from that snapshot, not from later edits.
     */
    private val _uiState = MutableStateFlow(FeesUiState())
    val uiState: StateFlow<FeesUiState> = _uiState.asStateFlow()

    /**
     * Holds the running loadFees coroutine so each new load cancels the previous one. refresh and
     * loadNextPage launch untracked coroutines.
     */
    private var feesJob: Job? = null
    /**
     * Holds the latest online session request, so rapid edits leave only the newest request
     * running.
     */
    private var onlineSessionJob: Job? = null

    companion object {
        /**
         * Used both as the request limit and as the hasMore threshold: a page with at least this
         * many rows suggests another page exists.
         */
        private const val PAGE_SIZE = 25
    }

    init {
        // Loads page 1 for the default selectedMonth of FeesUiState as soon as the ViewModel is
        // created.
        loadFees()
    }

    fun loadFees() {
        // Cancelling first means only the most recent filter combination can finish and write its
        // rows.
        feesJob?.cancel()

        feesJob = viewModelScope.launch {
            // Captured before any suspension, so the request, the row filter and the staleness
            // check all refer to the same month.
            val requestedMonth = _uiState.value.selectedMonth

            // Paging restarts at page 1 with hasMore true, so loadNextPage stays blocked by
            // isLoading until this load ends.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                page = 1,
                hasMore = true
            )

            try {
                val response = repository.getStudentMonthlyFees(
                    accountTypeId = accountTypeId,
                    month = requestedMonth,
                    status = _uiState.value.status,
                    search = _uiState.value.search,
                    page = 1,
                    limit = PAGE_SIZE
                )

                val allRows = response.rows

                // Keeps only rows whose due date, cut at "T", begins with the selected "yyyy-MM"
                // followed by a dash. Rows with a null dueDate, or rows due in a neighbouring
                // month, are dropped.
                val filteredRows = allRows.filter { fee ->
                    val dueDate = fee.dueDate?.substringBefore("T")
                    dueDate != null && dueDate.startsWith("$requestedMonth-")
                }

                // The month may have changed while the request was running
                if (_uiState.value.selectedMonth != requestedMonth) {
                    // The result is discarded without touching state, because the load started for
                    // the newer month owns the list and the loading flags.
                    return@launch
                }

                // An unsuccessful response still replaces the list with its filtered rows and
                // shows the server message, or a default message.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isRefreshing = false,
                    fees = filteredRows,
                    errorMessage = if (response.success) {
                        null
                    } else {
                        response.message ?: "Unable to load fees"
                    },
                    page = 1,
                    hasMore = allRows.size >= PAGE_SIZE
                )
            } catch (e: Exception) {
                // A load cancelled by a newer one posts nothing; the newer load owns the flags.
                ensureActive()
                // On failure the previous fee list and page stay as they were, and only the flags
                // and message change.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = e.message ?: "Unable to load fees"
                )
            }
        }
    }

    /**
     * Pull-to-refresh path: it sets isRefreshing rather than isLoading, is not stored in feesJob,
     * and reads filters after setting the flag.
     */
    fun refresh() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isRefreshing = true,
                errorMessage = null
            )

            try {
                val state = _uiState.value
                val selectedMonth = state.selectedMonth

                val response = repository.getStudentMonthlyFees(
                    accountTypeId = accountTypeId,
                    month = selectedMonth,
                    status = state.status,
                    search = state.search,
                    page = 1,
                    limit = PAGE_SIZE
                )

                // Uses the same month-prefix filter as loadFees, so both paths show the same rows
                // for a month.
                val filteredRows = response.rows.filter { fee ->
                    val dueDate = fee.dueDate?.substringBefore("T")
                    dueDate != null && dueDate.startsWith("$selectedMonth-")
                }

                // A month, status or search change while the request ran started a load that owns
                // the list, so this result only clears its own flag.
                val latest = _uiState.value
                if (latest.selectedMonth != selectedMonth || latest.status != state.status || latest.search != state.search) {
                    _uiState.value = latest.copy(isRefreshing = false)
                    return@launch
                }

                _uiState.value = _uiState.value.copy(
                    isRefreshing = false,
                    fees = filteredRows,
                    errorMessage = if (response.success) {
                        null
                    } else {
                        response.message ?: "Unable to refresh fees"
                    },
                    page = 1,
                    hasMore = response.rows.size >= PAGE_SIZE
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isRefreshing = false,
                    errorMessage = e.message ?: "Unable to refresh fees"
                )
            }
        }
    }

    /**
     * Every change reloads at once. The previous in-flight load is cancelled through feesJob, so
     * only the last text's results land.
     */
    fun onSearchChanged(value: String) {
        _uiState.value = _uiState.value.copy(
            search = value
        )

        loadFees()
    }

    fun onStatusChanged(value: String) {
        // The UI label "pending", in any case, maps to the API value "monthly_pending". Any other
        // value is sent unchanged, case included.
        val apiStatus = when (value.lowercase()) {
            "pending" -> "monthly_pending"
            else -> value
        }

        _uiState.value = _uiState.value.copy(
            status = apiStatus
        )

        loadFees()
    }

    fun previousMonth() {
        // selectedMonth must be in YearMonth's "yyyy-MM" form, or parse throws
        // DateTimeParseException.
        val current = YearMonth.parse(_uiState.value.selectedMonth)
        // YearMonth handles the year boundary, so stepping back from January gives December of the
        // previous year.
        val previous = current.minusMonths(1)

        _uiState.value = _uiState.value.copy(
            selectedMonth = previous.toString()
        )

        loadFees()
    }

    fun nextMonth() {
        val current = YearMonth.parse(_uiState.value.selectedMonth)
        val next = current.plusMonths(1)
        // The real current month comes from the system clock and default time zone.
        val currentRealMonth = YearMonth.now()

        // Months after the current one can't be selected. The call then does nothing and triggers
        // no reload.
        if (next.isAfter(currentRealMonth)) return

        _uiState.value = _uiState.value.copy(
            selectedMonth = next.toString()
        )

        loadFees()
    }

    /**
     * Jumps straight to the real current month, from any earlier month, and reloads.
     */
    fun currentMonth() {
        _uiState.value = _uiState.value.copy(
            selectedMonth = YearMonth.now().toString()
        )

        loadFees()
    }

    fun loadNextPage() {
        val state = _uiState.value

        // Skips the request while page 1 is loading, while another page is loading, or when the
        // last page came back short.
        if (state.isLoading || state.isLoadingMore || !state.hasMore) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoadingMore = true
            )

            try {
                // The page number and filters come from the snapshot taken before launch.
                val nextPage = state.page + 1

                val response = repository.getStudentMonthlyFees(
                    accountTypeId = accountTypeId,
                    month = state.selectedMonth,
                    status = state.status,
                    search = state.search,
                    page = nextPage,
                    limit = PAGE_SIZE
                )

                // These appended rows are not run through the month filter, and hasMore here
                // counts the raw rows.
                val newRows = response.rows

                // A month, status or search change while the request ran started a load that owns
                // the list, so this page is dropped.
                val latest = _uiState.value
                if (latest.selectedMonth != state.selectedMonth || latest.status != state.status || latest.search != state.search) {
                    _uiState.value = latest.copy(isLoadingMore = false)
                    return@launch
                }

                // New rows are appended to the snapshot's list, so the page advances by one only
                // on success.
                _uiState.value = _uiState.value.copy(
                    isLoadingMore = false,
                    fees = state.fees + newRows,
                    page = nextPage,
                    hasMore = newRows.size >= PAGE_SIZE
                )
            } catch (e: Exception) {
                // On failure page and hasMore are unchanged, so the next call asks for the same
                // page again.
                _uiState.value = _uiState.value.copy(
                    isLoadingMore = false,
                    errorMessage = e.message ?: "Unable to load more fees"
                )
            }
        }
    }

    fun openPayment(fee: StudentFee) {
        // Without a server dueAmount, the due is amount minus paidAmount, with nulls counted as 0
        // and floored at 0. For example, 500.0 minus 120.0 gives 380.0, which shows as "380.00".
        // An overpaid fee gives 0, which leaves the field empty.
        val dueAmount = fee.dueAmount ?: ((fee.amount ?: 0.0) - (fee.paidAmount ?: 0.0)).coerceAtLeast(0.0)

        // Resets every sheet field to its defaults: offline cash "Collect Fee", today's ISO date,
        // and no link, QR value, discount, label or earlier success.
        _uiState.value = _uiState.value.copy(
            selectedFeeForPayment = fee,
            paymentSubscriptionId = null,
            pendingFeesForSelection = emptyList(),
            selectedFeeIds = emptySet(),
            isLoadingFees = true,
            showPaymentSheet = true,
            paymentErrorMessage = null,
            successMessage = null,
            paymentMethod = "Cash",
            paymentType = "Collect Fee",
            paymentMode = "Offline",
            isCreatingPaymentSession = false,
            isSendingPaymentLink = false,
            paymentLink = null,
            paymentQrCodeValue = null,
            otherChargeLabel = "",
            paymentDate = LocalDate.now().toString(),
            paymentAmount = if (dueAmount > 0.0) String.format(Locale.US, "%.2f", dueAmount) else "",
            discountAmount = "",
            paymentSuccess = null
        )
        // The second update loads the subscription's outstanding schedules and preselects the
        // first of them.
        viewModelScope.launch {
            loadPaymentSchedules(fee)
        }
    }

    /**
     * Loads the outstanding fee schedules behind a fee's subscription and writes them into the UI
     * state. It resolves a subscription identifier from the fee and fetches the details through the
     * repository. Each payment row that still owes money becomes a StudentFee that carries the
     * original fee's student and customer fields, and the first such row is preselected. Every
     * exception, including those thrown here for missing data, becomes the payment error message
     * with the schedules cleared, and both paths set isLoadingFees to false.
     */
    private suspend fun loadPaymentSchedules(fee: StudentFee) {
            try {
                // subscriptionCode wins over subscriptionId, and an identifier that is blank after
                // trimming is treated as missing.
                val subscriptionIdentifier = fee.subscriptionCode ?: fee.subscriptionId
                val subscription = subscriptionIdentifier?.trim()?.takeIf { it.isNotBlank() }
                    ?: throw Exception("Subscription ID is missing")
                val response = repository.getSubscriptionDetails(accountTypeId, subscription)
                val subscriptionDetails = response.subscription
                    ?: throw Exception("Subscription details not found")
                // The repository is queried with the code or identifier, but the details' own id
                // is what goes into the UI state and into every row.
                val subscriptionMongoId = subscriptionDetails.id?.trim()?.takeIf { it.isNotBlank() }
                    ?: throw Exception("Subscription MongoDB ID is missing")
                val eligibleRows = outstandingScheduleFees(fee, response, subscriptionDetails, subscription, subscriptionMongoId)
                // Only the first eligible row is preselected, and the amount below is computed for
                // that single selection.
                val preselectedId = eligibleRows.firstOrNull()?._id?.takeIf { it.isNotBlank() }

                // When no row is eligible, selectedFeeForPayment falls back to the fee that was
                // passed in.
                _uiState.value = _uiState.value.copy(
                    selectedFeeForPayment = eligibleRows.firstOrNull() ?: fee,
                    paymentSubscriptionId = subscriptionMongoId,
                    pendingFeesForSelection = eligibleRows,
                    selectedFeeIds = setOfNotNull(preselectedId),
                    isLoadingFees = false,
                    paymentErrorMessage = if (eligibleRows.isEmpty()) {
                        "No outstanding fee schedules found."
                    } else {
                        null
                    },
                    paymentAmount = calculateSelectedAmount(eligibleRows, setOfNotNull(preselectedId))
                )
            } catch (e: Exception) {
                // On failure, selectedFeeForPayment and paymentAmount keep their previous values,
                // and only the schedule fields and the error message change.
                _uiState.value = _uiState.value.copy(
                    paymentSubscriptionId = null,
                    pendingFeesForSelection = emptyList(),
                    selectedFeeIds = emptySet(),
                    isLoadingFees = false,
                    paymentErrorMessage = e.message ?: "Unable to load fee schedules."
                )
            }
        }

    /**
     * Finds the fee courses of the student picked for payment, then either opens payment for the
     * first one or reports that there are none. It fetches the current month's fee rows and keeps
     * only the rows that belong to that student and carry a subscription. Must run in a coroutine.
     */
    suspend fun beginStudentPayment(
        student: StudentDto,
        onLoaded: (List<StudentFee>) -> Unit,
        onNoCourses: () -> Unit,
        onError: () -> Unit
    ) {
        // Errors thrown by the fetch are caught here and sent to onError rather than propagated.
        // The month argument is the current YearMonth in its yyyy-MM text form.
        runCatching {
            // Search by member code when present, otherwise by name
            repository.getStudentMonthlyFees(
                accountTypeId,
                YearMonth.now().toString(),
                "all",
                student.memberCode.orEmpty().trim().ifBlank { student.name.trim() },
                1,
                50
            )
        }.onSuccess { response: StudentFeesResponse ->
            val courses = response.rows
                .filter { it.studentId == student.id || (!student.memberCode.isNullOrBlank() && it.studentMemberCode == student.memberCode) || it.studentName.equals(student.name, ignoreCase = true) }
                .filterNot { it.subscriptionCode.isNullOrBlank() && it.subscriptionId.isNullOrBlank() }
                .distinctBy { it.subscriptionCode ?: it.subscriptionId }
            // A row counts when its id, member code or case-insensitive name matches the student.
            // Rows with neither subscription field are dropped. Duplicates are collapsed by
            // subscription code, falling back to subscription id. For example, rows with codes A
            // and A and a row with only id 7 give two courses.
            if (courses.isEmpty()) {
                onNoCourses()
            } else {
                onLoaded(courses)
                // Only the first course is opened, while the full list goes to onLoaded.
                courses.firstOrNull()?.let(::openPayment)
            }
        }.onFailure {
            onError()
        }
    }

    /**
     * The student already carries its course options, so the payment page opens for the first of
     * them, where a new fee schedule can be added.
     */
    fun startAddingFeeSchedule(student: StudentDto) {
        student.courseOptions.firstOrNull()?.let(::openPayment)
    }

    fun onPaymentAmountChanged(value: String) {
        val cleaned = value.filter { it.isDigit() || it == '.' }
        _uiState.value = _uiState.value.copy(paymentAmount = cleaned)
        // In Online mode each keystroke requests a new session. onlineSessionJob cancels the
        // earlier one.
        if (_uiState.value.paymentMode == "Online") {
            createOnlinePaymentSession()
        }
    }

    fun onFeeSelectionChanged(feeId: String, selected: Boolean) {
        val state = _uiState.value
        // Blank ids and ids that aren't in the selectable list are ignored without any message.
        if (feeId.isBlank() || state.pendingFeesForSelection.none { it._id == feeId }) return

        // Selection is single: selecting replaces the set and deselecting empties it. An empty set
        // makes the computed amount "".
        val nextIds = if (selected) setOf(feeId) else emptySet()
        _uiState.value = state.copy(
            selectedFeeIds = nextIds,
            paymentErrorMessage = null,
            paymentAmount = calculateSelectedAmount(state.pendingFeesForSelection, nextIds),
            discountAmount = ""
        )
        // Only a selection triggers a new online session. Deselecting keeps whatever link was
        // already shown.
        if (state.paymentMode == "Online" && selected) {
            createOnlinePaymentSession()
        }
    }

    /**
     * Works like selecting through onFeeSelectionChanged, but an unknown id returns silently. A
     * fee with a null _id gives an empty selection.
     */
    fun onFeeSelected(feeId: String) {
        val state = _uiState.value
        val fee = state.pendingFeesForSelection.firstOrNull { it._id == feeId } ?: return
        val ids = setOfNotNull(fee._id)

        _uiState.value = state.copy(
            selectedFeeIds = ids,
            paymentErrorMessage = null,
            paymentAmount = calculateSelectedAmount(state.pendingFeesForSelection, ids),
            discountAmount = ""
        )
        if (state.paymentMode == "Online") {
            createOnlinePaymentSession()
        }
    }

    fun addFeeSchedule(dueDate: String) {
        val state = _uiState.value
        val subscriptionId = state.paymentSubscriptionId
        // The schedule amount prefers the opened fee's dueAmount while some is due, then its amount,
        // and then the typed payment amount.
        val amount = state.selectedFeeForPayment?.dueAmount?.takeIf { it > 0.0 }
            ?: state.selectedFeeForPayment?.amount
            ?: state.paymentAmount.toDoubleOrNull()

        // Validation runs before launch, so a failed check never sets isAddingFeeSchedule.
        when {
            subscriptionId.isNullOrBlank() -> {
                _uiState.value = state.copy(paymentErrorMessage = "Subscription ID is missing")
                return
            }
            amount == null || amount <= 0.0 -> {
                _uiState.value = state.copy(paymentErrorMessage = "Enter a valid fee amount")
                return
            }
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isAddingFeeSchedule = true,
                paymentErrorMessage = null,
                successMessage = null
            )

            try {
                val response = repository.addPaymentSchedule(
                    AddPaymentScheduleRequest(
                        accountTypeId = accountTypeId,
                        subscriptionId = subscriptionId,
                        dueDate = dueDate,
                        amount = amount
                    )
                )
                // A success flag without a paymentRow counts as failure. It is thrown into the
                // catch block so that one branch handles every error.
                val createdFee = response.data?.paymentRow
                if (!response.success || createdFee == null) {
                    throw IllegalStateException(response.message ?: "Unable to create fee schedule")
                }

                // distinctBy keeps the first row per _id, so an existing row isn't replaced. The
                // new row then becomes the only selection.
                val updatedFees = (_uiState.value.pendingFeesForSelection + createdFee)
                    .distinctBy { it._id }
                val selectedIds = setOfNotNull(createdFee._id)

                _uiState.value = _uiState.value.copy(
                    pendingFeesForSelection = updatedFees,
                    selectedFeeIds = selectedIds,
                    paymentAmount = calculateSelectedAmount(updatedFees, selectedIds),
                    isAddingFeeSchedule = false,
                    paymentErrorMessage = null,
                    successMessage = "Fee schedule created."
                )
                if (_uiState.value.paymentMode == "Online") {
                    createOnlinePaymentSession()
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isAddingFeeSchedule = false,
                    paymentErrorMessage = e.message ?: "Unable to create fee schedule",
                    successMessage = null
                )
            }
        }
    }

    /**
     * Closing is refused while a payment is being recorded, so the result always has an open sheet
     * to show in.
     */
    fun closePayment() {
        if (_uiState.value.isRecordingPayment) return

        _uiState.value = _uiState.value.copy(
            selectedFeeForPayment = null,
            paymentSubscriptionId = null,
            pendingFeesForSelection = emptyList(),
            selectedFeeIds = emptySet(),
            showPaymentSheet = false,
            paymentErrorMessage = null,
            paymentSuccess = null
        )
    }

    fun onPaymentMethodChanged(value: String) {
        _uiState.value = _uiState.value.copy(paymentMethod = value)
    }

    fun onPaymentModeChanged(value: String) {
        // Any value other than "Online" is stored as "Offline". Switching modes clears the old
        // link and QR value.
        val mode = if (value == "Online") "Online" else "Offline"
        _uiState.value = _uiState.value.copy(
            paymentErrorMessage = null,
            paymentMode = mode,
            paymentLink = null,
            paymentQrCodeValue = null
        )
        // Only Online mode requests a session. Going back to Offline just leaves the cleared link
        // fields.
        if (mode == "Online") {
            createOnlinePaymentSession()
        }
    }

    fun createOnlinePaymentSession() {
        val state = _uiState.value
        val subscriptionId = state.paymentSubscriptionId
        val amount = state.paymentAmount.toDoubleOrNull()

        when {
            // The session needs a subscription id and a positive parsed amount. An empty or
            // malformed amount field fails here before any request.
            subscriptionId.isNullOrBlank() || amount == null || amount <= 0.0 -> {
                _uiState.value = state.copy(paymentErrorMessage = "Select a fee and enter a valid amount")
                return
            }
            state.paymentType == "Other" && state.otherChargeLabel.isBlank() -> {
                _uiState.value = state.copy(paymentErrorMessage = "Enter a charge label")
                return
            }
        }

        // A cancelled request writes nothing after cancellation, so the shown link always belongs
        // to the latest edit.
        onlineSessionJob?.cancel()
        onlineSessionJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isCreatingPaymentSession = true,
                paymentErrorMessage = null,
                successMessage = null,
                paymentLink = null,
                paymentQrCodeValue = null
            )

            try {
                // "Collect Fee" sends the selected fee ids and an empty label. Any other type
                // sends its trimmed label and no ids.
                val isCollectFee = state.paymentType == "Collect Fee"
                val response = repository.createSubscriptionPaymentSession(
                    CreateSubscriptionPaymentSessionRequest(
                        accountTypeId = accountTypeId,
                        subscriptionId = subscriptionId,
                        paymentType = state.paymentType,
                        chargeLabel = if (isCollectFee) "" else state.otherChargeLabel.trim(),
                        amount = amount,
                        selectedScheduleIds = if (isCollectFee) {
                            state.selectedFeeIds.filter { it.isNotBlank() }.distinct()
                        } else {
                            emptyList()
                        },
                        discountAmount = state.discountAmount.toDoubleOrNull() ?: 0.0
                    )
                )
                val paymentData = response.data

                // A response without a non-blank paymentLink is treated as failure even when
                // success is true.
                if (!response.success || paymentData?.paymentLink.isNullOrBlank()) {
                    throw IllegalStateException(response.message ?: "Unable to create payment link")
                }

                _uiState.value = _uiState.value.copy(
                    paymentErrorMessage = null,
                    isCreatingPaymentSession = false,
                    paymentLink = paymentData?.paymentLink,
                    paymentQrCodeValue = paymentData?.qrCodeValue ?: paymentData?.paymentLink
                )
            } catch (e: Exception) {
                ensureActive()
                _uiState.value = _uiState.value.copy(
                    isCreatingPaymentSession = false,
                    paymentErrorMessage = e.message ?: "Unable to create payment link"
                )
            }
        }
    }

    fun sendPaymentLink() {
        val state = _uiState.value
        val subscriptionId = state.paymentSubscriptionId
        // The reminder targets the first selected fee id. With nothing selected it falls back to
        // the opened fee's _id.
        val paymentRowId = state.selectedFeeIds.firstOrNull() ?: state.selectedFeeForPayment?._id
        val amount = state.paymentAmount.toDoubleOrNull()

        when {
            subscriptionId.isNullOrBlank() || paymentRowId.isNullOrBlank() -> {
                _uiState.value = state.copy(
                    paymentErrorMessage = "Select a fee before sending the payment link",
                    successMessage = null
                )
                return
            }
            amount == null || amount <= 0.0 -> {
                _uiState.value = state.copy(
                    paymentErrorMessage = "Enter a valid payment amount",
                    successMessage = null
                )
                return
            }
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isSendingPaymentLink = true,
                paymentErrorMessage = null,
                successMessage = null
            )

            try {
                val isCollectFee = state.paymentType == "Collect Fee"
                val response = repository.sendCoursePaymentReminder(
                    SendCoursePaymentReminderRequest(
                        accountTypeId = accountTypeId,
                        subscriptionId = subscriptionId,
                        paymentRowId = paymentRowId,
                        paymentType = state.paymentType,
                        chargeLabel = if (isCollectFee) "" else state.otherChargeLabel.trim(),
                        amount = amount
                    )
                )

                // Only an explicit sent == false fails here. A null sent with success true counts
                // as sent.
                if (!response.success || response.sent == false) {
                    throw IllegalStateException(response.message ?: "Unable to send payment link")
                }

                _uiState.value = _uiState.value.copy(
                    isSendingPaymentLink = false,
                    paymentErrorMessage = null,
                    successMessage = response.message ?: "Payment link sent."
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isSendingPaymentLink = false,
                    paymentErrorMessage = e.message ?: "Unable to send payment link",
                    successMessage = null
                )
            }
        }
    }

    /**
     * Switching to "Collect Fee" keeps the current selection, or selects the first pending fee if
     * none is selected. Other types clear the selection and the amount.
     */
    fun onPaymentTypeChanged(value: String) {
        val state = _uiState.value
        val isCollectFee = value == "Collect Fee"
        val nextIds = if (isCollectFee) {
            state.selectedFeeIds.ifEmpty {
                state.pendingFeesForSelection.firstOrNull()?.let { setOfNotNull(it._id) } ?: emptySet()
            }
        } else {
            emptySet()
        }

        _uiState.value = state.copy(
            paymentType = value,
            selectedFeeIds = nextIds,
            paymentErrorMessage = null,
            paymentAmount = if (isCollectFee) {
                calculateSelectedAmount(state.pendingFeesForSelection, nextIds)
            } else {
                ""
            },
            discountAmount = ""
        )
        if (state.paymentMode == "Online") {
            createOnlinePaymentSession()
        }
    }

    /**
     * The label is required for non-collect types, so each edit in Online mode retries session
     * creation with the new label.
     */
    fun onOtherChargeLabelChanged(value: String) {
        _uiState.value = _uiState.value.copy(otherChargeLabel = value, paymentErrorMessage = null)
        if (_uiState.value.paymentMode == "Online") {
            createOnlinePaymentSession()
        }
    }

    /**
     * The date is stored as given. confirmPayment only checks that it isn't blank.
     */
    fun onPaymentDateChanged(value: String) {
        _uiState.value = _uiState.value.copy(paymentDate = value)
    }

    fun onDiscountAmountChanged(value: String) {
        val cleaned = value.filter { it.isDigit() || it == '.' }
        val state = _uiState.value
        val discount = cleaned.toDoubleOrNull() ?: 0.0
        val selected = state.pendingFeesForSelection.filter { it._id in state.selectedFeeIds }
        val totalDue = selected.sumOf { it.dueAmount ?: ((it.amount ?: 0.0) - (it.paidAmount ?: 0.0)).coerceAtLeast(0.0) }
        // For "Collect Fee" the payable amount is the selected dues minus the discount, floored at
        // 0. For example, 1000 due with 150 discount gives "850.00". Other types keep the typed
        // amount.
        val payableAmount = if (state.paymentType == "Collect Fee") {
            String.format(Locale.US, "%.2f", (totalDue - discount).coerceAtLeast(0.0))
        } else {
            state.paymentAmount
        }

        _uiState.value = state.copy(
            discountAmount = cleaned,
            paymentAmount = payableAmount,
            paymentErrorMessage = null
        )
        if (state.paymentMode == "Online") {
            createOnlinePaymentSession()
        }
    }

    /**
     * Checks run in order, and the first failing one shows its message and stops without any
     * request.
     */
    fun confirmPayment() {
        val state = _uiState.value
        // With no opened fee the call returns silently.
        val fee = state.selectedFeeForPayment ?: return
        val subscriptionId = state.paymentSubscriptionId

        if (subscriptionId.isNullOrBlank()) {
            _uiState.value = state.copy(paymentErrorMessage = "Subscription ID is missing")
            return
        }

        val amount = state.paymentAmount.toDoubleOrNull()
        val discount = state.discountAmount.toDoubleOrNull() ?: 0.0

        if (amount == null || amount <= 0.0) {
            _uiState.value = state.copy(paymentErrorMessage = "Enter a valid payment amount")
            return
        }

        val isCollectFee = state.paymentType == "Collect Fee"
        if (isCollectFee && state.selectedFeeIds.isEmpty()) {
            _uiState.value = state.copy(paymentErrorMessage = "Please select at least one fee schedule.")
            return
        }

        if (!isCollectFee && state.otherChargeLabel.isBlank()) {
            _uiState.value = state.copy(paymentErrorMessage = "Enter a charge label.")
            return
        }

        // For non-collect types the selection is empty, so totalDue is 0 and only a zero discount
        // passes the next check. A row without a server dueAmount owes its amount minus paidAmount,
        // as in openPayment.
        val totalDue = state.pendingFeesForSelection
            .filter { it._id in state.selectedFeeIds }
            .sumOf { it.dueAmount ?: ((it.amount ?: 0.0) - (it.paidAmount ?: 0.0)).coerceAtLeast(0.0) }

        if (discount < 0.0 || discount > totalDue) {
            _uiState.value = state.copy(paymentErrorMessage = "Discount cannot be greater than the selected fee amount")
            return
        }

        // The overpayment check applies only to "Collect Fee". Other charges can be any positive
        // amount.
        if (isCollectFee && amount > totalDue) {
            _uiState.value = state.copy(paymentErrorMessage = "Payment cannot be greater than due amount")
            return
        }

        if (state.paymentDate.isBlank()) {
            _uiState.value = state.copy(paymentErrorMessage = "Select payment date")
            return
        }

        // isRecordingPayment also blocks closePayment until the request finishes.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isRecordingPayment = true,
                paymentErrorMessage = null
            )

            try {
                val response = repository.recordSubscriptionPayment(
                    RecordSubscriptionPaymentRequest(
                        accountTypeId = accountTypeId,
                        subscriptionId = subscriptionId,
                        amount = amount,
                        applyUnallocated = false,
                        chargeLabel = if (isCollectFee) {
                            // The label comes from the selected row's chargeLabel, then from the
                            // opened fee's chargeLabel, and otherwise is "".
                            state.selectedFeeIds.firstOrNull()
                                ?.let { selectedId -> state.pendingFeesForSelection.firstOrNull { it._id == selectedId } }
                                ?.chargeLabel
                                ?: fee.chargeLabel
                                ?: ""
                        } else {
                            state.otherChargeLabel.trim()
                        },
                        paymentDate = state.paymentDate,
                        paymentMethod = state.paymentMethod,
                        paymentMethodType = "Offline",
                        paymentType = state.paymentType,
                        selectedScheduleIds = if (isCollectFee) {
                            state.selectedFeeIds.filter { it.isNotBlank() }.distinct()
                        } else {
                            emptyList()
                        },
                        walletAmount = 0.0,
                        discountAmount = if (isCollectFee) discount else 0.0,
                        applyDiscountOnRow = isCollectFee && discount > 0.0
                    )
                )

                if (response.success) {
                    // A success without a non-blank invoice id is turned into an exception, so the
                    // catch block shows "Invoice ID was not returned".
                    val invoiceId = response.accountingPayment
                        ?.invoiceId
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                        ?: throw IllegalStateException("Invoice ID was not returned")

                    // The sheet stays open and shows a receipt built from the snapshot's amount,
                    // date and method.
                    _uiState.value = _uiState.value.copy(
                        showPaymentSheet = true,
                        isRecordingPayment = false,
                        paymentErrorMessage = null,
                        paymentSuccess = PaymentSuccess(
                            invoiceId = invoiceId,
                            amount = state.paymentAmount,
                            paymentDate = state.paymentDate,
                            paymentMethod = state.paymentMethod
                        )
                    )
                    // Reloads the list so it shows the updated fee. Any load already in flight is
                    // cancelled.
                    loadFees()
                } else {
                    _uiState.value = _uiState.value.copy(
                        isRecordingPayment = false,
                        paymentErrorMessage = response.message ?: "Payment failed"
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isRecordingPayment = false,
                    paymentErrorMessage = e.message ?: "Unable to record payment"
                )
            }
        }
    }

    /**
     * Cancels the fee entry's schedule on its subscription, then reloads the list, which no longer
     * holds it. A failure is shown as the list error.
     */
    fun deleteFeeEntry(fee: StudentFee) {
        val subscriptionId = fee.subscriptionId ?: fee.subscriptionCode
        val paymentId = fee._id
        if (subscriptionId.isNullOrBlank() || paymentId.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Unable to delete fee entry")
            return
        }

        viewModelScope.launch {
            try {
                val response = repository.cancelCoursePaymentSchedule(
                    CancelCoursePaymentScheduleRequest(
                        accountTypeId = accountTypeId,
                        subscriptionId = subscriptionId,
                        paymentId = paymentId
                    )
                )
                if (!response.success) {
                    throw IllegalStateException(response.message ?: "Unable to delete fee entry")
                }
                loadFees()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(errorMessage = e.message ?: "Unable to delete fee entry")
            }
        }
    }

    /**
     * Collects every refund row (entryType "refund") of the selected month, whatever the status
     * and search filters, page by page, and hands them to the screen to print as one document
     * through refundsToPrint. With none, a message says so and nothing is printed.
     */
    fun printAllRefunds() {
        val month = _uiState.value.selectedMonth
        viewModelScope.launch {
            try {
                val refunds = mutableListOf<StudentFee>()
                var page = 1
                do {
                    val rows = repository.getStudentMonthlyFees(
                        accountTypeId = accountTypeId,
                        month = month,
                        status = "all",
                        search = "",
                        page = page,
                        limit = PAGE_SIZE
                    ).rows
                    refunds += rows.filter { it.entryType.equals("refund", ignoreCase = true) }
                    page++
                } while (rows.size >= PAGE_SIZE)

                _uiState.value = _uiState.value.copy(
                    refundsToPrint = refunds.ifEmpty { null },
                    errorMessage = if (refunds.isEmpty()) "No refunds to print for $month." else null
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(errorMessage = e.message ?: "Unable to load refunds")
            }
        }
    }

    /**
     * Called by the screen once the refunds document has been handed to the print service.
     */
    fun onRefundsPrinted() {
        _uiState.value = _uiState.value.copy(refundsToPrint = null)
    }

    /**
     * Clears only the list error. paymentErrorMessage is cleared by the sheet's own handlers.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }
}

/**
 * The subscription's schedules that can still be paid, as fee rows carrying the opened fee's
 * student and the subscription's course. Used by the fees page and the student details payment
 * sheet.
 */
internal fun outstandingScheduleFees(
    fee: StudentFee,
    response: StudentSubscriptionDetailsResponse,
    details: StudentSubscriptionDetails,
    subscription: String,
    subscriptionMongoId: String
): List<StudentFee> {
    // Payments from the response are used when non-empty, otherwise those embedded in
    // the details; if both are null or empty, no row comes back.
    val allRows = response.payments.orEmpty().ifEmpty {
        details.paymentsData.orEmpty()
    }
    // Rows without a usable id are dropped because selection works by id.
    return allRows.mapNotNull { payment ->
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
            userId = null,
            customerId = fee.customerId,
            courseId = details.courseId?.id,
            subscriptionId = subscriptionMongoId,
            invoiceNumber = null,
            subscriptionCode = details.subscriptionID ?: subscription,
            studentId = fee.studentId,
            studentName = fee.studentName,
            studentMemberCode = fee.studentMemberCode,
            studentPhone = fee.studentPhone,
            courseName = details.courseId?.title,
            courseType = details.courseType,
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
            createdAt = null,
            updatedAt = null,
            notes = payment.notes,
            dueAmount = remaining,
            overdueAmount = null,
            isOverdue = null
        )
    }
}

/**
 * Sums dueAmount over the selected rows, treating null as 0. A whole sum is printed without
 * decimals, so 1500.0 gives "1500" and 1250.5 gives "1250.50". A sum of 0, or no selection,
 * gives "". Used by the fees page and the student details payment sheet.
 */
internal fun calculateSelectedAmount(fees: List<StudentFee>, selectedIds: Set<String>): String {
    val amount = fees.filter { it._id in selectedIds }.sumOf { it.dueAmount ?: 0.0 }
    return if (amount > 0.0) {
        if (amount % 1.0 == 0.0) amount.toLong().toString() else String.format(Locale.US, "%.2f", amount)
    } else {
        ""
    }
}
