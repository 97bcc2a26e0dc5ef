/*
 * Builds a one-screen summary for a single account by fetching the student roster and today's
 * attendance at the same time. It then combines them into attendance counts and biometric sync
 * counts, and publishes everything through one StateFlow. The init block starts the first load,
 * and refresh and retry run the same load with different loading flags. When only one of the two
 * requests fails, the screen still gets the data that did arrive, along with that request's error
 * message.
 */
package com.garvalin.attendance.ui.overview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvalin.attendance.data.repository.AttendanceRepository
import com.garvalin.attendance.data.repository.StudentsRepository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OverviewViewModel(
    private val attendanceRepository: AttendanceRepository,
    private val studentsRepository: StudentsRepository,
    private val accountTypeId: String
) : ViewModel() {

    private val _uiState = MutableStateFlow(OverviewUiState())
    val uiState: StateFlow<OverviewUiState> = _uiState.asStateFlow()

    init {
        loadOverview(isRefresh = false)
    }

    fun refresh() {
        loadOverview(isRefresh = true)
    }

    fun retry() {
        loadOverview(isRefresh = false)
    }

    private fun loadOverview(isRefresh: Boolean) {
        // A blank account id stops here before any coroutine starts, so no repository call is made
        // and the error shows at once.
        if (accountTypeId.isBlank()) {
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                isRefreshing = false,
                errorMessage = "Business account information is missing."
            )
            return
        }

        viewModelScope.launch {
            // The full-screen loading flag is set only on a non-refresh load while no students
            // have been shown yet; a retry after an earlier load that reported 40 students keeps
            // isLoading false.
            _uiState.value = _uiState.value.copy(
                isLoading = !isRefresh && _uiState.value.totalStudents == 0,
                isRefreshing = isRefresh,
                errorMessage = null
            )

            // Formatted as yyyy-MM-dd from LocalDate.now(), which uses the device's default time
            // zone.
            val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
            // Both requests start before either is awaited, so they run concurrently; only the
            // first 100 students are fetched, and the sync counts below cover only those rows.
            val studentsDeferred = async {
                studentsRepository.getStudents(
                    accountTypeId = accountTypeId,
                    page = 1,
                    limit = 100,
                    search = ""
                )
            }
            val attendanceDeferred = async {
                attendanceRepository.getAttendance(
                    accountTypeId = accountTypeId,
                    date = today,
                    page = 1,
                    limit = 10,
                    search = ""
                )
            }

            val studentsResult = studentsDeferred.await()
            val attendanceResult = attendanceDeferred.await()

            // Only when both requests fail is the previous state kept, and the attendance error
            // message is preferred over the students one.
            if (studentsResult.isFailure && attendanceResult.isFailure) {
                val message = attendanceResult.exceptionOrNull()?.message
                    ?: studentsResult.exceptionOrNull()?.message
                    ?: "Unable to load overview."
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = message
                )
                return@launch
            }

            val students = studentsResult.getOrNull()?.students.orEmpty()
            // Fallback order: a stats total of 120 wins, otherwise the pagination total, otherwise
            // the number of fetched rows.
            val totalStudents = studentsResult.getOrNull()?.stats?.totalStudents
                ?: studentsResult.getOrNull()?.pagination?.totalRecords
                ?: students.size

            val todayStats = attendanceResult.getOrNull()?.stats
            // Today's attendance stats come first, then the student stats, then a case-insensitive
            // count of rows whose status is "active".
            val activeStudents = todayStats?.activeStudents
                ?: studentsResult.getOrNull()?.stats?.activeStudents
                ?: students.count { it.status.equals("active", ignoreCase = true) }

            val present = todayStats?.present ?: 0
            val absent = todayStats?.absent ?: 0
            // Clamped so the value never goes negative: with 30 active, 20 present and 12 absent,
            // the result is -2, which becomes 0.
            val notMarked = (activeStudents - present - absent).coerceAtLeast(0)

            val syncedStudents = students.count {
                // The nullable-receiver equals returns false for a null syncStatus, so students
                // without a biometric profile fall into neither count.
                it.biometricProfile?.syncStatus.equals("synced", ignoreCase = true)
            }
            val failedSyncStudents = students.count {
                it.biometricProfile?.syncStatus.equals("failed", ignoreCase = true)
            }
            // With 50 active, 30 synced and 5 failed, the pending count is 15; the clamp keeps it
            // at 0 or above.
            val pendingSyncStudents = (activeStudents - syncedStudents - failedSyncStudents)
                .coerceAtLeast(0)

            // A fresh state replaces the old one instead of copying it, so no stale values
            // survive; recentAttendance keeps the first 5 of the up to 10 rows fetched.
            _uiState.value = OverviewUiState(
                totalStudents = totalStudents,
                activeStudents = activeStudents,
                present = present,
                absent = absent,
                notMarked = notMarked,
                syncedStudents = syncedStudents,
                pendingSyncStudents = pendingSyncStudents,
                failedSyncStudents = failedSyncStudents,
                recentAttendance = attendanceResult.getOrNull()?.rows.orEmpty().take(5),
                isLoading = false,
                isRefreshing = false,
                errorMessage = if (studentsResult.isFailure) {
                    // When exactly one request failed, its message is shown next to the partial
                    // data; a failure with no message leaves errorMessage null.
                    studentsResult.exceptionOrNull()?.message
                } else {
                    attendanceResult.exceptionOrNull()?.message
                }
            )
        }
    }

    /**
     * Lets the UI dismiss a shown error without touching the loaded counts.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }
}
