/*
 * Keeps the state of a paged, filtered student list and loads it from the repository into a single
 * state flow. On creation it loads courses, filter options and page 1. Search, filter changes,
 * retries, refresh and paging all go through loadPage. loadPage starts no new request while a
 * load with a loading flag set still runs. It either replaces the list or appends to it, taking
 * the filters from the latest state.
 */
package com.garvalin.attendance.ui.students

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvalin.attendance.data.model.StudentFilterBranchDto
import com.garvalin.attendance.data.model.StudentsStatsDto
import com.garvalin.attendance.data.repository.StudentsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StudentsViewModel(
    private val studentsRepository: StudentsRepository,
    private val accountTypeId: String
) : ViewModel() {

    /**
     * Each update copies the whole state, so fields that a call does not name keep their current
     * values.
     */
    private val _uiState = MutableStateFlow(StudentsUiState())
    val uiState: StateFlow<StudentsUiState> = _uiState.asStateFlow()
    private var searchJob: Job? = null
    private var requestJob: Job? = null

    init {
        loadCourses()
        loadFilterOptions()
        loadFirstPage()
    }

    private fun loadCourses() {
        viewModelScope.launch {
            // Courses are requested once, up to 200 of them; on failure the list stays as it was.
            studentsRepository.getCourses(limit = 200).onSuccess { courses ->
                _uiState.value = _uiState.value.copy(courses = courses)
            }
        }
    }

    /**
     * The course defaults to the one already in the state. Only active branches are kept. On
     * failure the branch and division lists are emptied so no stale options remain.
     */
    fun loadFilterOptions(courseId: String = _uiState.value.courseId) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isFilterOptionsLoading = true)
            studentsRepository.getStudentFilterOptions(accountTypeId, courseId)
                .onSuccess { options ->
                    _uiState.value = _uiState.value.copy(
                        filterBranches = options.branches.filter(StudentFilterBranchDto::isActive),
                        filterDivisions = options.divisions,
                        isFilterOptionsLoading = false
                    )
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(
                        filterBranches = emptyList(),
                        filterDivisions = emptyList(),
                        isFilterOptionsLoading = false
                    )
                }
        }
    }

    /**
     * The search text and cleared errors show at once, but the request waits 400 ms. Each
     * keystroke cancels the pending search and the current request, so typing "a" then "ab" within
     * 400 ms sends only "ab".
     */
    fun onSearchChanged(value: String) {
        _uiState.value = _uiState.value.copy(
            search = value,
            errorMessage = null,
            loadMoreErrorMessage = null
        )
        searchJob?.cancel()
        requestJob?.cancel()
        // Debounce typing before requesting the first page.
        searchJob = viewModelScope.launch {
            delay(SEARCH_DELAY_MS)
            // The trimmed text is passed explicitly, while the state keeps the text exactly as
            // typed.
            loadFirstPage(search = value.trim())
        }
    }

    fun applyFilters(
        courseId: String,
        branchId: String,
        division: String,
        gender: String,
        admissionDateFrom: String,
        admissionDateTo: String,
        feeStatus: String,
        attendanceStatus: String,
        status: String,
        courseStatus: String,
        biometricSyncStatus: String
    ) {
        // The filters must be in the state before loadFirstPage, because loadPage reads them from
        // the state and not from its arguments.
        _uiState.value = _uiState.value.copy(
            courseId = courseId,
            branchId = branchId,
            division = division,
            gender = gender,
            admissionDateFrom = admissionDateFrom,
            admissionDateTo = admissionDateTo,
            feeStatus = feeStatus,
            attendanceStatus = attendanceStatus,
            status = status,
            courseStatus = courseStatus,
            biometricSyncStatus = biometricSyncStatus
        )
        loadFirstPage()
    }

    /**
     * The text and date filters reset to empty, while the three status filters reset to "all".
     */
    fun clearFilters() {
        applyFilters(
            courseId = "",
            branchId = "",
            division = "",
            gender = "",
            admissionDateFrom = "",
            admissionDateTo = "",
            feeStatus = "",
            attendanceStatus = "",
            status = "all",
            courseStatus = "all",
            biometricSyncStatus = "all"
        )
    }

    fun loadNextPage() {
        val state = _uiState.value
        // Returns at once whenever the state's canLoadMore is false.
        if (!state.canLoadMore) return
        loadPage(
            page = state.currentPage + 1,
            search = state.search.trim(),
            append = true,
            isRefresh = false
        )
    }

    fun refresh() {
        // The pending search job and the current request are cancelled before page 1 is requested
        // with the isRefreshing flag.
        searchJob?.cancel()
        requestJob?.cancel()
        loadPage(
            page = 1,
            search = _uiState.value.search.trim(),
            append = false,
            isRefresh = true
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

    private fun loadFirstPage(search: String = _uiState.value.search.trim()) {
        requestJob?.cancel()
        loadPage(
            page = 1,
            search = search,
            append = false,
            isRefresh = false
        )
    }

    private fun loadPage(
        page: Int,
        search: String,
        append: Boolean,
        isRefresh: Boolean
    ) {
        val current = _uiState.value
        // Only one load runs at a time. A call made while any of the three flags is set is
        // dropped, not queued. A cancelled load (search, filters, refresh) leaves its flag set but
        // no longer counts.
        if ((current.isLoading || current.isRefreshing || current.isLoadingMore) && requestJob?.isActive == true) return

        requestJob = viewModelScope.launch {
            // Exactly one flag is set: isLoadingMore when appending, isRefreshing on refresh, and
            // isLoading otherwise. A page-level error is kept while appending, so it stays
            // visible.
            _uiState.value = current.copy(
                isLoading = !append && !isRefresh,
                isRefreshing = isRefresh,
                isLoadingMore = append,
                errorMessage = if (append) current.errorMessage else null,
                loadMoreErrorMessage = null
            )

            // Reads the state again after the copy above, so the request uses the filters as they
            // are now.
            val latest = _uiState.value
            studentsRepository.getStudents(
                accountTypeId = accountTypeId,
                page = page,
                limit = PAGE_SIZE,
                search = search,
                status = latest.status,
                courseStatus = latest.courseStatus,
                biometricSyncStatus = latest.biometricSyncStatus,
                courseId = latest.courseId,
                branchId = latest.branchId,
                division = latest.division,
                gender = latest.gender,
                admissionDateFrom = latest.admissionDateFrom,
                admissionDateTo = latest.admissionDateTo,
                feeStatus = latest.feeStatus,
                attendanceStatus = latest.attendanceStatus
            ).onSuccess { result ->
                    val pagination = result.pagination
                    val incomingStudents = result.students
                    // When appending, keep the first occurrence of each student id.
                    val combinedStudents = if (append) {
                        (_uiState.value.students + incomingStudents).distinctBy { it.id }
                    } else {
                        incomingStudents
                    }

                    val latestState = _uiState.value
                    // Without pagination data, currentPage falls back to the requested page,
                    // totalPages to 1 and totalRecords to the list size. A reported total of 0
                    // pages becomes 1.
                    _uiState.value = latestState.copy(
                        students = combinedStudents,
                        stats = result.stats ?: StudentsStatsDto(),
                        currentPage = pagination?.page ?: page,
                        totalPages = pagination?.totalPages?.coerceAtLeast(1) ?: 1,
                        totalRecords = pagination?.totalRecords ?: combinedStudents.size,
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        errorMessage = null,
                        loadMoreErrorMessage = null
                    )
                }
                .onFailure { throwable ->
                    // The repository turns cancellation into a failure; a cancelled load posts nothing.
                    ensureActive()
                    val message = throwable.message ?: "Unable to load students."
                    // A failed append clears only isLoadingMore and sets loadMoreErrorMessage, so
                    // the loaded list stays. Other failures set the page-level errorMessage.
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

    companion object {
        private const val PAGE_SIZE = 10
        private const val SEARCH_DELAY_MS = 400L
    }
}
