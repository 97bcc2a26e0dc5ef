/*
 * Holds the immutable state of the student list screen: the loaded students, each filter value,
 * the filter option lists, summary stats, paging counters, and separate loading and error fields
 * for first load, refresh and paging.
 */
package com.garvalin.attendance.ui.students

import com.garvalin.attendance.data.model.CourseDto
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.model.StudentFilterBranchDto
import com.garvalin.attendance.data.model.StudentsStatsDto

/**
 * Filters default to empty strings, except three status filters that default to "all"; the
 * defaults currentPage 0 and totalPages 1 make canLoadMore start true.
 */
data class StudentsUiState(
    val students: List<StudentDto> = emptyList(),
    val search: String = "",
    val courseId: String = "",
    val branchId: String = "",
    val division: String = "",
    val gender: String = "",
    val admissionDateFrom: String = "",
    val admissionDateTo: String = "",
    val feeStatus: String = "",
    val attendanceStatus: String = "",
    val status: String = "all",
    val courseStatus: String = "all",
    val biometricSyncStatus: String = "all",
    val courses: List<CourseDto> = emptyList(),
    val filterBranches: List<StudentFilterBranchDto> = emptyList(),
    val filterDivisions: List<String> = emptyList(),
    val isFilterOptionsLoading: Boolean = false,
    val stats: StudentsStatsDto = StudentsStatsDto(),
    val currentPage: Int = 0,
    val totalPages: Int = 1,
    val totalRecords: Int = 0,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val loadMoreErrorMessage: String? = null
) {
    /**
     * True only when pages remain and no load of any kind is running, e.g. page 2 of 3 gives true,
     * page 3 of 3 gives false.
     */
    val canLoadMore: Boolean
        get() = currentPage < totalPages && !isLoading && !isRefreshing && !isLoadingMore
}
