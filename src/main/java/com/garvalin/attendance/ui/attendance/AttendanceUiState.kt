/*
 * Holds one snapshot of the attendance screen: the date, search text, rows, stats, paging
 * counters, three loading flags and message texts.
 */
package com.garvalin.attendance.ui.attendance

import com.garvalin.attendance.data.model.AttendanceMonitorStatsDto
import com.garvalin.attendance.data.model.AttendanceRowDto
import java.time.LocalDate

data class AttendanceUiState(
    val selectedDate: LocalDate = LocalDate.now(),
    val search: String = "",
    val rows: List<AttendanceRowDto> = emptyList(),
    val stats: AttendanceMonitorStatsDto = AttendanceMonitorStatsDto(),
    val currentPage: Int = 0,
    val totalPages: Int = 1,
    val totalRecords: Int = 0,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val actionStudentId: String? = null,
    val errorMessage: String? = null,
    val loadMoreErrorMessage: String? = null,
    val message: String? = null
) {
    /**
     * True only while pages remain and no load of any kind is running; the defaults give 0 < 1, so
     * a fresh state may load.
     */
    val canLoadMore: Boolean
        get() = currentPage < totalPages && !isLoading && !isRefreshing && !isLoadingMore
}
