/*
 * Scopes a StudentsViewModel to one account type and renders its state in the filters screen.
 * Results go back to the previous back stack entry by writing a StudentFilterDraft under the
 * "student_filter_draft" key in its saved state, and only then running the back callback.
 */
package com.garvalin.attendance.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.garvalin.attendance.data.repository.StudentsRepository
import com.garvalin.attendance.ui.students.StudentFilterDraft
import com.garvalin.attendance.ui.students.StudentFiltersScreen
import com.garvalin.attendance.ui.students.StudentsViewModel
import com.garvalin.attendance.ui.students.StudentsViewModelFactory

// Student filters destination: wires its view model and navigation callbacks into the filters screen,
// handing the chosen filter draft back to the previous back stack entry.
@Composable
internal fun StudentFiltersDestination(
    navController: NavHostController,
    accountTypeId: String,
    studentsRepository: StudentsRepository,
    onBackClick: () -> Unit,
) {
    // The key includes accountTypeId, so each account type gets its own view model instance. The
    // factory is used only when no instance exists for that key. The store is the "students"
    // entry's, so this is the list's own view model and the form starts from the filters in use.
    val studentsEntry = remember(navController) { navController.getBackStackEntry("students") }
    val studentsViewModel: StudentsViewModel = viewModel(
        viewModelStoreOwner = studentsEntry,
        key = "students_$accountTypeId",
        factory = StudentsViewModelFactory(studentsRepository, accountTypeId),
    )
    val state by studentsViewModel.uiState.collectAsStateWithLifecycle()

    // Remembering on navController and onBackClick keeps the lambda's identity stable across
    // recompositions.
    val onSave = remember(navController, onBackClick) {
        { draft: StudentFilterDraft ->
            navController.previousBackStackEntry?.savedStateHandle?.set(
                "student_filter_draft",
                draft,
            )
            // The draft is written before navigating back. If there is no previous entry, the
            // write is skipped but back still runs.
            onBackClick()
        }
    }
    // Reset hands back a cleared draft with every status filter reset to "all"; the screen goes
    // back itself right after, so this does not.
    val onClear = remember<() -> Unit>(navController, onBackClick) {
        {
            navController.previousBackStackEntry?.savedStateHandle?.set(
                "student_filter_draft",
                StudentFilterDraft("", "", "", "", "", "", "", "", "all", "all", "all"),
            )
        }
    }
    val loadFilterOptions = remember(studentsViewModel) {
        { kind: String -> studentsViewModel.loadFilterOptions(kind) }
    }

    // The plain back action uses onBackClick directly, so it writes no draft and leaves any
    // earlier saved value in place.
    StudentFiltersScreen(
        state = state,
        onBackClick = onBackClick,
        onApply = onSave,
        onClear = onClear,
        onCourseSelected = loadFilterOptions,
    )
}
