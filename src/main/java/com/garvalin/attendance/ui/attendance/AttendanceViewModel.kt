/*
 * Runs a paged, searchable attendance list for one selected date and lets the user check
 * individual students in or out. Date changes, searches and refreshes reset the paging fields and
 * go through loadPage, which sets loading flags in one StateFlow, calls the repository, then
 * merges or replaces rows. Biometric sync statuses come from a students fetch, cached in a map
 * under several identifiers, and are stamped onto every row that is loaded or updated. loadPage
 * starts nothing while a load with a loading flag set still runs, so only one page request runs at
 * a time.
 */
package com.garvalin.attendance.ui.attendance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvalin.attendance.data.model.AttendanceMonitorStatsDto
import com.garvalin.attendance.data.model.AttendanceRowDto
import com.garvalin.attendance.data.repository.AttendanceRepository
import com.garvalin.attendance.data.repository.StudentsRepository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AttendanceViewModel(
    private val attendanceRepository: AttendanceRepository,
    private val studentsRepository: StudentsRepository,
    private val accountTypeId: String
) : ViewModel() {

    /**
     * Single source of UI state; every change reads the current value and publishes a copy.
     */
    private val _uiState = MutableStateFlow(AttendanceUiState())
    val uiState: StateFlow<AttendanceUiState> = _uiState.asStateFlow()

    private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /**
     * requestJob is the running page load; searchJob is the pending debounced search.
     */
    private var requestJob: Job? = null
    private var searchJob: Job? = null

    /**
     * Set only after a successful students fetch; refresh clears it to force a re-fetch, and a
     * failed fetch leaves it false so the next load tries again.
     */
    private var biometricStatusesLoaded = false
    /**
     * One status can sit under a student's linked customer id, id and member code, so rows that
     * carry any of these can find it.
     */
    private var biometricStatusMap: Map<String, String> = emptyMap()

    init {
        loadFirstPage()
    }

    /**
     * No lower bound on the date; each call steps one day back.
     */
    fun previousDate() {
        searchJob?.cancel()
        requestJob?.cancel()

        val newDate = _uiState.value.selectedDate.minusDays(1)

        // Rows and paging are reset before loading so the old date's list is not shown; search is
        // cleared, and loadFirstPage then reads that empty search.
        _uiState.value = _uiState.value.copy(
            selectedDate = newDate,
            search = "",
            rows = emptyList(),
            currentPage = 0,
            totalPages = 1,
            totalRecords = 0,
            actionStudentId = null,
            errorMessage = null,
            loadMoreErrorMessage = null,
            message = null
        )

        loadFirstPage()
    }

    fun nextDate() {
        val today = LocalDate.now()
        val currentDate = _uiState.value.selectedDate

        // Forward navigation stops at today; a date already at or after today is left as it is.
        if (currentDate >= today) {
            return
        }

        searchJob?.cancel()
        requestJob?.cancel()

        val newDate = currentDate.plusDays(1)

        _uiState.value = _uiState.value.copy(
            selectedDate = newDate,
            search = "",
            rows = emptyList(),
            currentPage = 0,
            totalPages = 1,
            totalRecords = 0,
            actionStudentId = null,
            errorMessage = null,
            loadMoreErrorMessage = null,
            message = null
        )

        loadFirstPage()
    }

    fun goToToday() {
        searchJob?.cancel()
        requestJob?.cancel()

        _uiState.value = _uiState.value.copy(
            selectedDate = LocalDate.now(),
            search = "",
            rows = emptyList(),
            currentPage = 0,
            totalPages = 1,
            totalRecords = 0,
            actionStudentId = null,
            errorMessage = null,
            loadMoreErrorMessage = null,
            message = null
        )

        loadFirstPage()
    }

    /**
     * The field text updates at once, but the load waits SEARCH_DELAY_MS. Each keystroke cancels
     * the earlier wait, so typing "a" then "ab" within 400 ms only loads "ab".
     */
    fun onSearchChanged(value: String) {
        _uiState.value = _uiState.value.copy(
            search = value,
            errorMessage = null,
            loadMoreErrorMessage = null,
            message = null
        )

        searchJob?.cancel()
        requestJob?.cancel()

        searchJob = viewModelScope.launch {
            delay(SEARCH_DELAY_MS)
            // The request uses the trimmed text, while the state keeps what the user typed.
            loadFirstPage(search = value.trim())
        }
    }

    fun loadNextPage() {
        val state = _uiState.value
        if (!state.canLoadMore) return

        // Requests the page after the last one loaded and appends it; with currentPage 2, page 3
        // is fetched.
        loadPage(
            page = state.currentPage + 1,
            search = state.search.trim(),
            append = true,
            refreshing = false
        )
    }

    fun refresh() {
        searchJob?.cancel()
        requestJob?.cancel()
        // Clearing the flag makes the next load fetch students again, so statuses are updated too.
        biometricStatusesLoaded = false

        loadPage(
            page = 1,
            search = _uiState.value.search.trim(),
            append = false,
            refreshing = true
        )
    }

    fun retry() {
        loadFirstPage()
    }

    fun retryLoadMore() {
        if (_uiState.value.canLoadMore) {
            loadNextPage()
        }
    }

    fun performAction(row: AttendanceRowDto) {
        // Only one check-in or check-out at a time; calls made while one is running are ignored.
        if (_uiState.value.actionStudentId != null) return

        // Prefers the trimmed student_id and falls back to the row id when it is missing or blank.
        val studentId = row.student_id?.trim().orEmpty()
            .ifBlank { row.id.trim() }

        if (studentId.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Student ID is missing.")
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                actionStudentId = studentId,
                errorMessage = null,
                message = null
            )

            val selectedDate = _uiState.value.selectedDate.format(dateFormatter)
            // The row's action names what the button does: "check_out" in any case calls checkOut,
            // and any other value calls checkIn.
            val wasCheckOut = row.action.equals("check_out", ignoreCase = true)

            val result = if (wasCheckOut) {
                attendanceRepository.checkOut(
                    accountTypeId = accountTypeId,
                    studentId = studentId,
                    date = selectedDate
                )
            } else {
                attendanceRepository.checkIn(
                    accountTypeId = accountTypeId,
                    studentId = studentId,
                    date = selectedDate,
                    branchId = row.branchId.orEmpty()
                )
            }

            // The status keeps the server value first, then the tapped row's value, then the
            // cached map lookup.
            result
                .onSuccess { updatedRow ->
                    val syncedRow = updatedRow.copy(
                        biometricSyncStatus = updatedRow.biometricSyncStatus
                            ?: row.biometricSyncStatus
                            ?: findBiometricStatus(updatedRow)
                    )
                    // Rows are matched by rowKey; if none matches, the list stays the same.
                    replaceRow(syncedRow)
                    // Falls back to the tapped row's name, then to "Student", so the message is
                    // never blank.
                    val name = syncedRow.studentName.ifBlank { row.studentName.ifBlank { "Student" } }
                    _uiState.value = _uiState.value.copy(
                        actionStudentId = null,
                        message = if (wasCheckOut) "$name checked out." else "$name checked in."
                    )
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(
                        actionStudentId = null,
                        errorMessage = it.message ?: "Attendance action failed."
                    )
                }
        }
    }

    fun clearMessage() {
        _uiState.value = _uiState.value.copy(message = null, errorMessage = null)
    }

    /**
     * The default is read at call time, so retry and the date methods use whatever search is in
     * state.
     */
    private fun loadFirstPage(search: String = _uiState.value.search.trim()) {
        requestJob?.cancel()
        loadPage(page = 1, search = search, append = false, refreshing = false)
    }

    private fun loadPage(
        page: Int,
        search: String,
        append: Boolean,
        refreshing: Boolean
    ) {
        val currentState = _uiState.value

        // Re-entry guard: a load requested while another is in progress is dropped, not queued. A
        // cancelled load (date change, search, refresh) leaves its flag set but no longer counts.
        if ((currentState.isLoading || currentState.isRefreshing || currentState.isLoadingMore) && requestJob?.isActive == true) {
            return
        }

        requestJob = viewModelScope.launch {
            // Exactly one of the three flags is set, depending on mode; an append keeps any main
            // error shown, while other modes clear it.
            _uiState.value = currentState.copy(
                isLoading = !append && !refreshing,
                isRefreshing = refreshing,
                isLoadingMore = append,
                actionStudentId = null,
                errorMessage = if (append) currentState.errorMessage else null,
                loadMoreErrorMessage = null,
                message = null
            )

            // Called on every load but only fetches until a fetch has succeeded.
            ensureBiometricStatusesLoaded()

            val selectedDate = _uiState.value.selectedDate.format(dateFormatter)

            attendanceRepository.getAttendance(
                accountTypeId = accountTypeId,
                date = selectedDate,
                page = page,
                limit = PAGE_SIZE,
                search = search
            )
                .onSuccess { response ->
                    val pagination = response.pagination
                    // Statuses are attached before merging so appended rows are stamped the same
                    // way as the first page.
                    val loadedRows = attachBiometricStatuses(response.rows)

                    // Appending removes duplicates by rowKey and keeps the first one seen, so a
                    // row already on screen wins over the same key on the new page.
                    val mergedRows = if (append) {
                        val seen = HashSet<String>()
                        (_uiState.value.rows + loadedRows).filter { row ->
                            seen.add(row.rowKey)
                        }
                    } else {
                        loadedRows
                    }

                    // Missing pagination falls back to the requested page, one page and the merged
                    // row count; totalPages never drops below 1.
                    _uiState.value = _uiState.value.copy(
                        rows = mergedRows,
                        stats = response.stats ?: AttendanceMonitorStatsDto(),
                        currentPage = pagination?.page ?: page,
                        totalPages = (pagination?.totalPages ?: 1).coerceAtLeast(1),
                        totalRecords = pagination?.totalRecords ?: mergedRows.size,
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        errorMessage = null,
                        loadMoreErrorMessage = null
                    )
                }
                .onFailure {
                    // The repository turns cancellation into a failure; a cancelled load posts nothing.
                    ensureActive()
                    val message = it.message ?: "Unable to load attendance."

                    // A failed append keeps the loaded rows and puts the message in
                    // loadMoreErrorMessage, which retryLoadMore acts on.
                    if (append) {
                        _uiState.value = _uiState.value.copy(
                            isLoadingMore = false,
                            loadMoreErrorMessage = message
                        )
                    } else {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            isRefreshing = false,
                            errorMessage = message
                        )
                    }
                }
        }
    }

    /**
     * Fetches one page of up to STUDENT_STATUS_LIMIT students; students beyond that are not in the
     * map, and their rows get "not_synced".
     */
    private suspend fun ensureBiometricStatusesLoaded() {
        if (biometricStatusesLoaded) return

        studentsRepository.getStudents(
            accountTypeId = accountTypeId,
            page = 1,
            limit = STUDENT_STATUS_LIMIT,
            search = ""
        )
            .onSuccess { response ->
                val statusMap = linkedMapOf<String, String>()

                // Status is trimmed and lowercased; a missing or blank value becomes "not_synced".
                response.students.forEach { student ->
                    val status = student.biometricProfile
                        ?.syncStatus
                        ?.trim()
                        ?.lowercase()
                        ?.ifBlank { null }
                        ?: "not_synced"

                    // All keys of one student map to the same status; if two students share a key,
                    // the one processed later overwrites it.
                    student.linkedCustomerId?.trim()?.takeIf { it.isNotBlank() }?.let {
                        statusMap[it] = status
                    }

                    student.id.trim().takeIf { it.isNotBlank() }?.let {
                        statusMap[it] = status
                    }

                    student.memberCode?.trim()?.takeIf { it.isNotBlank() }?.let {
                        statusMap[it] = status
                    }
                }

                biometricStatusMap = statusMap
                biometricStatusesLoaded = true
            }
            .onFailure {
                // Failure is not reported; the status map is cleared.
                biometricStatusMap = emptyMap()
                biometricStatusesLoaded = false
            }
    }

    /**
     * Unlike performAction, a blank server status counts as missing here, and the result is always
     * non-null.
     */
    private fun attachBiometricStatuses(rows: List<AttendanceRowDto>): List<AttendanceRowDto> {
        return rows.map { row ->
            row.copy(
                biometricSyncStatus = row.biometricSyncStatus
                    ?.takeIf { it.isNotBlank() }
                    ?: findBiometricStatus(row)
                    ?: "not_synced"
            )
        }
    }

    /**
     * Tries customerId, studentId, student_id, then id, and returns the first one found in the
     * map, or null.
     */
    private fun findBiometricStatus(row: AttendanceRowDto): String? {
        val candidates = listOfNotNull(
            row.customerId.takeIf { it.isNotBlank() },
            row.studentId?.takeIf { it.isNotBlank() },
            row.student_id?.takeIf { it.isNotBlank() },
            row.id.takeIf { it.isNotBlank() }
        )

        return candidates.firstNotNullOfOrNull { candidate ->
            biometricStatusMap[candidate]
        }
    }

    private fun replaceRow(updatedRow: AttendanceRowDto) {
        val currentRows = _uiState.value.rows
        val updatedKey = updatedRow.rowKey
        val oldRow = currentRows.firstOrNull { it.rowKey == updatedKey }

        // Same order as performAction, plus the old on-screen row's value and a final "not_synced"
        // default.
        val rowWithBiometricStatus = updatedRow.copy(
            biometricSyncStatus = updatedRow.biometricSyncStatus
                ?: oldRow?.biometricSyncStatus
                ?: findBiometricStatus(updatedRow)
                ?: "not_synced"
        )

        val updatedRows = currentRows.map { row ->
            if (row.rowKey == updatedKey) rowWithBiometricStatus else row
        }

        _uiState.value = _uiState.value.copy(rows = updatedRows)
    }

    /**
     * Untrimmed student_id if not blank, else id; dedup and replaceRow both match rows on this
     * key.
     */
    private val AttendanceRowDto.rowKey: String
        get() = student_id?.takeIf { it.isNotBlank() } ?: id

    companion object {
        /**
         * PAGE_SIZE is the page limit sent with every attendance request.
         */
        private const val PAGE_SIZE = 10
        private const val SEARCH_DELAY_MS = 400L
        private const val STUDENT_STATUS_LIMIT = 500
    }
}
