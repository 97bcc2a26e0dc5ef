/*
 * Shows the attendance screen by getting a view model for the current account type, collecting its
 * UI state, and passing each screen event back to that view model. Repositories reach the view
 * model through its factory, state flows to the screen, and user actions flow back.
 */
package com.garvalin.attendance.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvalin.attendance.data.repository.AttendanceRepository
import com.garvalin.attendance.data.repository.StudentsRepository
import com.garvalin.attendance.ui.attendance.AttendanceScreen
import com.garvalin.attendance.ui.attendance.AttendanceViewModel
import com.garvalin.attendance.ui.attendance.AttendanceViewModelFactory

// Builds the attendance destination: creates its view model, keyed per account type,
// and passes the screen its state and callbacks.
@Composable
internal fun AttendanceDestination(
    accountTypeId: String,
    attendanceRepository: AttendanceRepository,
    studentsRepository: StudentsRepository
) {
    // The key gives each account type its own stored instance: "attendance_A" and "attendance_B"
    // differ. The factory runs only when no instance exists for that key, so without the key a
    // changed accountTypeId would reuse the old one.
    val attendanceViewModel: AttendanceViewModel = viewModel(
        key = "attendance_$accountTypeId",
        factory = AttendanceViewModelFactory(
            attendanceRepository = attendanceRepository,
            studentsRepository = studentsRepository,
            accountTypeId = accountTypeId
        )
    )
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // screen.
    val state by attendanceViewModel.uiState.collectAsStateWithLifecycle()
    // The callbacks are bound references to this view model, so events go to the same instance
    // that supplies the state.
    AttendanceScreen(
        state = state,
        onPreviousDate = attendanceViewModel::previousDate,
        onNextDate = attendanceViewModel::nextDate,
        onGoToToday = attendanceViewModel::goToToday,
        onSearchChanged = attendanceViewModel::onSearchChanged,
        onRefresh = attendanceViewModel::refresh,
        onRetry = attendanceViewModel::retry,
        onLoadNextPage = attendanceViewModel::loadNextPage,
        onRetryLoadMore = attendanceViewModel::retryLoadMore,
        onPerformAction = attendanceViewModel::performAction,
        onClearMessage = attendanceViewModel::clearMessage
    )
}
