/*
 * Draws the attendance tab from an AttendanceUiState: the selected date with Previous, Next (off
 * on today) and Today, a search field, the day's stats, then one card per student with photo,
 * course, check-in/out times, duration, status, sessions, biometric badge and a Check in / Check
 * out button that spins while that row's action runs. The list ends with Load more (or Try again
 * after a failed page). Messages from an action show in a dismissible card; a failed load with no
 * rows gets a full-screen error with Retry. The screen only reads the state and reports taps.
 */
package com.garvalin.attendance.ui.attendance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvalin.attendance.data.model.AttendanceRowDto
import com.garvalin.attendance.ui.components.BiometricSyncStatusBadge
import com.garvalin.attendance.ui.components.StudentAvatar
import com.garvalin.attendance.ui.components.attendanceActionLabel
import com.garvalin.attendance.ui.components.attendanceStatusColor
import com.garvalin.attendance.ui.components.formatAttendanceDuration
import com.garvalin.attendance.ui.components.formatAttendanceStatus
import com.garvalin.attendance.ui.components.formatAttendanceTime
import com.garvalin.attendance.ui.theme.appBackground
import com.garvalin.attendance.ui.theme.appDanger
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appPrimaryContainer
import com.garvalin.attendance.ui.theme.appSuccess
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Built once at top level. Locale.ENGLISH keeps the short weekday and month names in English
 * whatever the device language is.
 */
private val attendanceDateFormatter = DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH)

/**
 * Has no state of its own: it draws only what it is given and passes each tap to a callback. What
 * is on screen changes only when the caller supplies a new AttendanceUiState.
 */
@Composable
fun AttendanceScreen(
    state: AttendanceUiState,
    onPreviousDate: () -> Unit,
    onNextDate: () -> Unit,
    onGoToToday: () -> Unit,
    onSearchChanged: (String) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onLoadNextPage: () -> Unit,
    onRetryLoadMore: () -> Unit,
    onPerformAction: (AttendanceRowDto) -> Unit,
    onClearMessage: () -> Unit
) {
    // today is read from the device clock on every recomposition. isToday is true for today and
    // for any later date, so Next is also off if a future date is ever selected.
    val today = LocalDate.now()
    val isToday = !state.selectedDate.isBefore(today)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
    ) {
        // The header column sits outside the list, so the date controls, search and stats stay in
        // place while the rows scroll beneath them.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(appSurface)
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Attendance",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = appTextPrimary,
                    modifier = Modifier.weight(1f)
                )
                // Refresh is off during both a first load and a refresh, so it cannot be tapped
                // again while either is in progress.
                TextButton(onClick = onRefresh, enabled = !state.isLoading && !state.isRefreshing) {
                    Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Refresh attendance")
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Refresh")
                }
            }
            Text(
                text = state.selectedDate.format(attendanceDateFormatter),
                style = MaterialTheme.typography.titleMedium,
                color = appPrimary,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            // Next stays off on today, the same bound AttendanceViewModel.nextDate keeps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                TextButton(onClick = onPreviousDate) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous day")
                    Text("Previous")
                }
                // Today is on for any date other than today, whether earlier or later.
                TextButton(onClick = onGoToToday, enabled = state.selectedDate != today) {
                    Icon(imageVector = Icons.Filled.Today, contentDescription = "Go to today")
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Today")
                }
                TextButton(onClick = onNextDate, enabled = !isToday) {
                    Text("Next")
                    Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next day")
                }
            }
            // The field is controlled: each keystroke goes to onSearchChanged, and the text shown
            // is whatever comes back in state.search.
            OutlinedTextField(
                value = state.search,
                onValueChange = onSearchChanged,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Search by name or member code") },
                leadingIcon = { Icon(imageVector = Icons.Filled.Search, contentDescription = "Search") }
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The three stats take equal thirds of the row through weight(1f).
                AttendanceStat("Active", state.stats.activeStudents, appPrimary, Modifier.weight(1f))
                AttendanceStat("Present", state.stats.present, appSuccess, Modifier.weight(1f))
                AttendanceStat("Absent", state.stats.absent, appDanger, Modifier.weight(1f))
            }
        }
        // A refresh keeps the current rows on screen and shows only this thin bar above them.
        if (state.isRefreshing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = appPrimary)
        }

        // The success card and the error card below both call onClearMessage when dismissed.
        state.message?.let { message ->
            AttendanceMessageCard(text = message, color = appSuccess, onDismiss = onClearMessage)
        }
        // With rows on screen an error (a failed action or refresh) is a dismissible card; with
        // none it takes the whole list area below.
        if (state.errorMessage != null && state.rows.isNotEmpty()) {
            AttendanceMessageCard(text = state.errorMessage, color = appDanger, onDismiss = onClearMessage)
        }

        when {
            // The order of these branches matters. A load that starts with rows already present
            // skips this branch and reaches the list, so a reload keeps the rows visible. With no
            // rows, the spinner wins over an error when both are set.
            state.isLoading && state.rows.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = appPrimary)
                }
            }

            // Reached only with no rows and no load running. Retry goes to onRetry, not to
            // onRefresh.
            state.errorMessage != null && state.rows.isEmpty() -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(text = state.errorMessage, color = appDanger, textAlign = TextAlign.Center)
                    Spacer(modifier = Modifier.size(12.dp))
                    Button(
                        onClick = onRetry,
                        colors = ButtonDefaults.buttonColors(containerColor = appPrimary)
                    ) {
                        Text("Retry")
                    }
                }
            }

            // Reached when the day has no rows, nothing is loading and there is no error.
            state.rows.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "No students found for this date.",
                        color = appTextSecondary,
                        textAlign = TextAlign.Center
                    )
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The first list item compares the loaded rows with the total that the state
                    // reports, for example "Showing 20 of 57 students".
                    item {
                        Text(
                            text = "Showing ${state.rows.size} of ${state.totalRecords} students",
                            style = MaterialTheme.typography.bodySmall,
                            color = appTextSecondary
                        )
                    }
                    // isActionRunning marks only the row whose id matches actionStudentId.
                    // actionsEnabled is false on every row while any action runs, so this screen
                    // starts one action at a time.
                    items(state.rows) { row ->
                        AttendanceRowCard(
                            row = row,
                            isActionRunning = state.actionStudentId != null &&
                                state.actionStudentId == actionStudentIdOf(row),
                            actionsEnabled = state.actionStudentId == null,
                            onPerformAction = onPerformAction
                        )
                    }
                    // The footer is always the last list item, and what it shows depends on the
                    // paging state.
                    item {
                        AttendanceListFooter(
                            state = state,
                            onLoadNextPage = onLoadNextPage,
                            onRetryLoadMore = onRetryLoadMore
                        )
                    }
                }
            }
        }
    }
}

/**
 * The id AttendanceViewModel.performAction stores in actionStudentId for this row.
 */
private fun actionStudentIdOf(row: AttendanceRowDto): String =
    row.student_id?.trim().orEmpty().ifBlank { row.id.trim() }

/**
 * mergeDescendants makes a screen reader announce the count and the label as one item, such as "12
 * Present".
 */
@Composable
private fun AttendanceStat(label: String, value: Int, color: Color, modifier: Modifier) {
    Column(
        modifier = modifier
            .background(appPrimaryContainer.copy(alpha = 0.4f), MaterialTheme.shapes.small)
            .padding(8.dp)
            .semantics(mergeDescendants = true) {},
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value.toString(),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = color
        )
        Text(text = label, style = MaterialTheme.typography.bodySmall, color = appTextSecondary)
    }
}

/**
 * Used for both success and error messages; only the text colour tells them apart.
 */
@Composable
private fun AttendanceMessageCard(text: String, color: Color, onDismiss: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = text,
                color = color,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onDismiss) {
                Text("Dismiss")
            }
        }
    }
}

/**
 * Draws one student's card. The action button is off whenever actionsEnabled is false, including
 * on the row whose own action is running, which shows a spinner instead.
 */
@Composable
private fun AttendanceRowCard(
    row: AttendanceRowDto,
    isActionRunning: Boolean,
    actionsEnabled: Boolean,
    onPerformAction: (AttendanceRowDto) -> Unit
) {
    // A blank name falls back to "Student", which also goes into the photo's content description.
    val name = row.studentName.ifBlank { "Student" }
    // Takes the larger of the count the row reports and the number of sessions it carries, so a
    // sessionCount of 0 with two sessions shows 2.
    val sessionCount = maxOf(row.sessionCount, row.sessions.size)

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StudentAvatar(imageUrl = row.studentImage, contentDescription = "Photo of $name")
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = name,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = appTextPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The course line is drawn only when courseTitle is non-null and not blank.
                    row.courseTitle?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodySmall,
                            color = appTextSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The badge's look comes from the shared component and depends only on the row's
                // biometricSyncStatus.
                BiometricSyncStatusBadge(syncStatus = row.biometricSyncStatus)
            }
            Spacer(modifier = Modifier.size(8.dp))
            // Both times and the duration go through the shared formatting helpers, so missing
            // values are shown however those helpers show them.
            Text(
                text = "In ${formatAttendanceTime(row.checkInAt)} · Out ${formatAttendanceTime(row.checkOutAt)} · " +
                    formatAttendanceDuration(row.durationMinutes),
                style = MaterialTheme.typography.bodySmall,
                color = appTextSecondary
            )
            // With more than one session each gets its own line, numbered by its sequence.
            if (row.sessions.size > 1) {
                // A session with no sequence is numbered by its 1-based position, so the third
                // such session reads "Session 3".
                row.sessions.forEachIndexed { index, session ->
                    Text(
                        text = "Session ${session.sequence ?: (index + 1)}: " +
                            "${formatAttendanceTime(session.checkInAt)} – ${formatAttendanceTime(session.checkOutAt)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = appTextSecondary
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = formatAttendanceStatus(row.status),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = attendanceStatusColor(row.status)
                )
                // weight(1f) fills the space between the status and the button, which pushes the
                // button to the right edge.
                Text(
                    text = "  ·  Sessions: $sessionCount",
                    style = MaterialTheme.typography.labelMedium,
                    color = appTextSecondary,
                    modifier = Modifier.weight(1f)
                )
                // The tap passes the whole row on, and the button label comes from the row's
                // action through attendanceActionLabel.
                Button(
                    onClick = { onPerformAction(row) },
                    enabled = actionsEnabled,
                    colors = ButtonDefaults.buttonColors(containerColor = appPrimary)
                ) {
                    // The spinner and its spacer appear only on the row whose action is running,
                    // in front of the label.
                    if (isActionRunning) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = appPrimary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text(attendanceActionLabel(row.action))
                }
            }
        }
    }
}

/**
 * The branches are checked in order: loading more, then a failed page, then remaining pages. When
 * currentPage has reached totalPages and nothing is loading or failed, the box stays empty.
 */
@Composable
private fun AttendanceListFooter(
    state: AttendanceUiState,
    onLoadNextPage: () -> Unit,
    onRetryLoadMore: () -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        when {
            state.isLoadingMore -> CircularProgressIndicator(color = appPrimary)

            // A failed page replaces Load more with its message and Try again, which calls
            // onRetryLoadMore rather than onLoadNextPage.
            state.loadMoreErrorMessage != null -> {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = state.loadMoreErrorMessage,
                        color = appDanger,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                    OutlinedButton(onClick = onRetryLoadMore) {
                        Text("Try again")
                    }
                }
            }

            state.currentPage < state.totalPages -> {
                // When pages remain but canLoadMore is false, the button is still shown but cannot
                // be tapped.
                OutlinedButton(onClick = onLoadNextPage, enabled = state.canLoadMore) {
                    Text("Load more")
                }
            }
        }
    }
}
