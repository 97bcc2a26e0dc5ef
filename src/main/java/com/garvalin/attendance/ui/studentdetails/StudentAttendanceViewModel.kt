/*
 * Loads one student's attendance rows and stats for a chosen month and exposes them as a
 * StateFlow. The month methods first write the new month into state and clear the error, then call
 * loadAttendance, which reads the month back from state, so the write must come first. A blank id
 * ends the load with empty data and an error. Otherwise a coroutine in viewModelScope sets
 * loading, calls the repository and replaces the state with the result or the failure.
 */
package com.garvalin.attendance.ui.studentdetails

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvalin.attendance.data.model.StudentAttendanceStatsDto
import com.garvalin.attendance.data.repository.AttendanceRepository
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StudentAttendanceViewModel(
    private val repository: AttendanceRepository,
    private val accountTypeId: String,
    private val customerId: String,
    private val studentId: String
) : ViewModel() {

    private val _uiState = MutableStateFlow(StudentAttendanceUiState())
    val uiState: StateFlow<StudentAttendanceUiState> = _uiState.asStateFlow()

    /**
     * The month goes to the repository as a four-digit year, a hyphen and a two-digit month, so
     * March gives the year followed by "-03".
     */
    private val monthFormatter = DateTimeFormatter.ofPattern("yyyy-MM")

    /**
     * The running load; each new load cancels it, so an older month's reply can't replace a newer
     * one.
     */
    private var loadJob: Job? = null

    /**
     * The first load runs on creation, for the default current month.
     */
    init {
        loadAttendance()
    }

    fun previousMonth() {
        _uiState.value = _uiState.value.copy(
            selectedMonth = _uiState.value.selectedMonth.minusMonths(1),
            errorMessage = null
        )
        loadAttendance()
    }

    fun nextMonth() {
        val currentMonth = _uiState.value.selectedMonth
        val today = YearMonth.now()
        // YearMonth compares in calendar order, so on the current month or any later one this
        // returns at once, and forward steps never pass the present month.
        if (currentMonth >= today) return

        _uiState.value = _uiState.value.copy(
            selectedMonth = currentMonth.plusMonths(1),
            errorMessage = null
        )
        loadAttendance()
    }

    fun goToCurrentMonth() {
        val today = YearMonth.now()
        // If the current month is already selected, nothing changes and nothing reloads.
        if (_uiState.value.selectedMonth == today) return

        _uiState.value = _uiState.value.copy(
            selectedMonth = today,
            errorMessage = null
        )
        loadAttendance()
    }

    /**
     * Refresh and retry both reload the selected month without changing it; the load itself clears
     * any old error.
     */
    fun refresh() {
        loadAttendance()
    }

    fun retry() {
        loadAttendance()
    }

    private fun loadAttendance() {
        // The ids are checked in a fixed order, and only the first blank one is reported.
        // Whitespace-only counts as blank. Rows and stats are cleared so no earlier data sits
        // beside the error.
        if (accountTypeId.isBlank()) {
            _uiState.value = _uiState.value.copy(
                rows = emptyList(),
                stats = StudentAttendanceStatsDto(),
                isLoading = false,
                errorMessage = "Business account ID is missing."
            )
            return
        }

        if (customerId.isBlank()) {
            _uiState.value = _uiState.value.copy(
                rows = emptyList(),
                stats = StudentAttendanceStatsDto(),
                isLoading = false,
                errorMessage = "Student customer ID is missing."
            )
            return
        }

        if (studentId.isBlank()) {
            _uiState.value = _uiState.value.copy(
                rows = emptyList(),
                stats = StudentAttendanceStatsDto(),
                isLoading = false,
                errorMessage = "Student ID is missing."
            )
            return
        }

        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null
            )

            // The month is read inside the coroutine, so the load uses whatever month is in state
            // when it starts.
            val month = _uiState.value.selectedMonth.format(monthFormatter)

            // On success, rows and stats replace the state, and null stats become an empty
            // default. On failure, the data is cleared and the error shows the exception message
            // or a fixed fallback.
            repository.getStudentAttendanceSummary(
                accountTypeId,
                customerId,
                studentId,
                month,
                "all",
                1,
                31
            ).onSuccess { response ->
                _uiState.value = _uiState.value.copy(
                    rows = response.rows,
                    stats = response.stats ?: StudentAttendanceStatsDto(),
                    isLoading = false,
                    errorMessage = null
                )
            }.onFailure { error ->
                // The repository turns cancellation into a failure; a cancelled load posts nothing.
                ensureActive()
                _uiState.value = _uiState.value.copy(
                    rows = emptyList(),
                    stats = StudentAttendanceStatsDto(),
                    isLoading = false,
                    errorMessage = error.message ?: "Unable to load attendance history."
                )
            }
        }
    }
}
