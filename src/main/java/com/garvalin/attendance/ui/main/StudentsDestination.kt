/*
 * Shows the students list for one account type, with a view model built per account type whose
 * state and list actions feed the students screen. A filter screen hands its choices back through
 * the saved state of the "students" back stack entry. An effect watches that key, applies any
 * draft to the view model and clears it. Navigation callbacks come from the caller.
 */
package com.garvalin.attendance.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.repository.StudentsRepository
import com.garvalin.attendance.ui.students.StudentFilterDraft
import com.garvalin.attendance.ui.students.StudentsScreen
import com.garvalin.attendance.ui.students.StudentsUiState
import com.garvalin.attendance.ui.students.StudentsViewModel
import com.garvalin.attendance.ui.students.StudentsViewModelFactory

// Wires the students view model, scoped per account type, and its collected state into the students screen.
@Composable
internal fun StudentsDestination(
    navController: NavHostController,
    accountTypeId: String,
    studentsRepository: StudentsRepository,
    onStudentClick: (StudentDto) -> Unit,
    onAddStudentClick: () -> Unit,
    onSyncDeviceClick: () -> Unit,
    onFilterClick: () -> Unit,
    onRecordPaymentClick: (StudentDto) -> Unit,
    onEditClick: (StudentDto) -> Unit
) {
    // The key holds the account type, so "a" and "b" get separate view models with their own
    // state; the factory runs only when no view model exists for that key.
    val viewModel = viewModel<StudentsViewModel>(
        key = "students_$accountTypeId",
        factory = StudentsViewModelFactory(studentsRepository, accountTypeId)
    )
    // Collection pauses while the lifecycle is below STARTED.
    val state: StudentsUiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Picks up a filter draft handed back to the students entry by the filter screen, restarting
    // with the view model of a new account type.
    LaunchedEffect(viewModel) {
        // getBackStackEntry throws if no "students" entry is on the back stack; the flow starts as
        // null when the key is unset.
        // StudentFilterCollector applies each draft to the view model and clears the key, so the
        // same draft is not applied again; the null this emits is skipped.
        navController.getBackStackEntry("students").savedStateHandle.getStateFlow<StudentFilterDraft?>(
            "student_filter_draft",
            null
        ).collect(StudentFilterCollector(viewModel, navController))
    }

    // Remembering the method references per view model hands the screen the same callback
    // instances across recompositions.
    StudentsScreen(
        state = state,
        onSearchChanged = remember(viewModel) { viewModel::onSearchChanged },
        onRefresh = remember(viewModel) { viewModel::refresh },
        onRetry = remember(viewModel) { viewModel::retry },
        onLoadMore = remember(viewModel) { viewModel::loadNextPage },
        onRetryLoadMore = remember(viewModel) { viewModel::retryLoadMore },
        onStudentClick = onStudentClick,
        onAddStudentClick = onAddStudentClick,
        onSyncDeviceClick = onSyncDeviceClick,
        onFilterClick = onFilterClick,
        onRecordPaymentClick = onRecordPaymentClick,
        onEditClick = onEditClick
    )
}
