/*
 * Keeps a local draft of every student filter, seeded from StudentsUiState, and lets the user edit
 * it through cards holding either a dropdown that opens a bottom sheet or a row of segmented
 * buttons; the draft reaches the caller only through onApply when the apply button is pressed.
 * Course, branch and division use FilterOptionField, where the "all" row always reports an empty
 * id, while the other filters use ChoiceRow. Picking a course clears branch and division and calls
 * onCourseSelected, so the caller can supply new state.filterBranches and state.filterDivisions
 * for that course. Reset calls onClear and then onBackClick without applying the draft.
 */
package com.garvalin.attendance.ui.students

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.attendance.ui.theme.appBackground
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary

/**
 * Renders the filter form from state and reports user intent through the callbacks, holding the
 * edited values only in composition state until apply.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentFiltersScreen(
    state: StudentsUiState,
    onBackClick: () -> Unit,
    onApply: (StudentFilterDraft) -> Unit,
    onClear: () -> Unit,
    onCourseSelected: (String) -> Unit
) {
    // Each draft value is remembered with its state field as the key, so edits survive
    // recomposition while that field is unchanged, but a new value from the caller (for example
    // after onClear) rebuilds that draft entry and drops the local edit.
    var courseId by remember(state.courseId) { mutableStateOf(state.courseId) }
    var branchId by remember(state.branchId) { mutableStateOf(state.branchId) }
    var division by remember(state.division) { mutableStateOf(state.division) }
    var gender by remember(state.gender) { mutableStateOf(state.gender) }
    var feeStatus by remember(state.feeStatus) { mutableStateOf(state.feeStatus) }
    var attendanceStatus by remember(state.attendanceStatus) { mutableStateOf(state.attendanceStatus) }
    var status by remember(state.status) { mutableStateOf(state.status) }
    var courseStatus by remember(state.courseStatus) { mutableStateOf(state.courseStatus) }
    var biometricStatus by remember(state.biometricSyncStatus) { mutableStateOf(state.biometricSyncStatus) }
    // Counts filters that narrow the list: null or blank means unfiltered, and status,
    // courseStatus and biometricStatus use "all" for unfiltered, so those are turned into null
    // first. Example: courseId "c1", gender "Female", status "all" and everything else "" gives 2.
    val activeFilters = listOf(
        courseId,
        branchId,
        division,
        gender,
        feeStatus,
        attendanceStatus,
        status.takeUnless { it == "all" },
        courseStatus.takeUnless { it == "all" },
        biometricStatus.takeUnless { it == "all" }
    ).count { !it.isNullOrBlank() }

    // visible is constant, so this only plays the enter animation on first composition, sliding in
    // from a full width to the right while fading in.
    AnimatedVisibility(
        visible = true,
        modifier = Modifier.fillMaxSize(),
        enter = slideInHorizontally { it } + fadeIn()
    ) {
        // Buttons sit in the bottom bar so they stay on screen while the list scrolls, and the
        // Scaffold's padding is passed to the list so cards are not drawn under the bars.
        Scaffold(
            containerColor = appBackground,
            topBar = {
                TopAppBar(
                    title = { Text("Student Filters", fontWeight = FontWeight.SemiBold) },
                    navigationIcon = {
                        IconButton(onClick = onBackClick) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                        }
                    },
                    actions = {
                        Icon(Icons.Default.FilterList, contentDescription = null)
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color(0xFF093E24)
                    )
                )
            },
            bottomBar = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(appSurface)
                        .navigationBarsPadding()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Reset gets weight 1 and Apply 1.25, so after the 12dp gap Apply takes about
                    // 56% of the row. Reset discards pending draft edits: it asks the caller to
                    // clear, then leaves.
                    OutlinedButton(
                        onClick = {
                            onClear()
                            onBackClick()
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text("Reset")
                    }
                    // Apply sends the current draft but does not navigate, so leaving the screen
                    // after applying is up to the caller.
                    Button(
                        onClick = {
                            onApply(
                                StudentFilterDraft(
                                    courseId = courseId,
                                    branchId = branchId,
                                    division = division,
                                    gender = gender,
                                    admissionDateFrom = "",
                                    admissionDateTo = "",
                                    feeStatus = feeStatus,
                                    attendanceStatus = attendanceStatus,
                                    status = status,
                                    courseStatus = courseStatus,
                                    biometricSyncStatus = biometricStatus
                                )
                            )
                        },
                        modifier = Modifier.weight(1.25f),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = appPrimary)
                    ) {
                        // With the two-filter example above, the label reads "Apply filters (2)";
                        // with no active filters the count is left out.
                        Text(
                            if (activeFilters > 0) {
                                "Apply filters ($activeFilters)"
                            } else {
                                "Apply filters"
                            }
                        )
                    }
                }
            }
        ) { paddingValues ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                item {
                    FilterCard(icon = Icons.Default.School, title = "Course") {
                        // An empty courseId or one missing from state.courses finds nothing, so
                        // the field falls back to the "All courses" label.
                        val selectedCourse = state.courses.firstOrNull { it.id == courseId }
                        // onSelected receives "" for the "All courses" row, which clears the
                        // course filter. Branch and division are reset because their options
                        // belong to the previous course, and onCourseSelected lets the caller
                        // reload them.
                        FilterOptionField(
                            value = selectedCourse?.title ?: "All courses",
                            options = state.courses.map { it.id to it.title },
                            allLabel = "All courses",
                            onSelected = {
                                courseId = it
                                branchId = ""
                                division = ""
                                onCourseSelected(it)
                            }
                        )
                    }
                }
                item {
                    FilterCard(icon = Icons.Default.Layers, title = "Branch") {
                        // Branch is resolved by id within state.filterBranches, which changes with
                        // the selected course, so a branch id not in the current list shows as
                        // "All branches".
                        val selectedBranch = state.filterBranches.firstOrNull { it.id == branchId }
                        FilterOptionField(
                            value = selectedBranch?.name ?: "All branches",
                            options = state.filterBranches.map { it.id to it.name },
                            allLabel = "All branches",
                            onSelected = { branchId = it }
                        )
                    }
                }
                item {
                    FilterCard(icon = Icons.Default.Layers, title = "Division") {
                        // Divisions are plain strings used as both id and label, so the stored
                        // filter value is the displayed text itself; a blank value shows the all
                        // label.
                        FilterOptionField(
                            value = division.ifBlank { "All divisions" },
                            options = state.filterDivisions.map { it to it },
                            allLabel = "All divisions",
                            onSelected = { division = it }
                        )
                    }
                }
                item {
                    FilterCard(icon = Icons.Default.Person, title = "Gender") {
                        // The empty string stands for no gender filter; the other stored values
                        // are the capitalized labels.
                        ChoiceRow(
                            values = listOf("" to "All", "Male" to "Male", "Female" to "Female", "Other" to "Other"),
                            selected = gender,
                            onSelected = { gender = it }
                        )
                    }
                }
                item {
                    FilterCard(icon = Icons.Default.Search, title = "Outstanding fees") {
                        // Only "outstanding" narrows results, shown to the user as "Pending"; ""
                        // leaves fees unfiltered.
                        ChoiceRow(
                            values = listOf("" to "All", "outstanding" to "Pending"),
                            selected = feeStatus,
                            onSelected = { feeStatus = it }
                        )
                    }
                }
                item {
                    FilterCard(icon = Icons.Default.Person, title = "Active status") {
                        // Unlike the other rows, unfiltered status is "all" rather than "",
                        // matching the takeUnless check when counting active filters.
                        ChoiceRow(
                            values = listOf("all" to "All", "active" to "Active", "inactive" to "Inactive"),
                            selected = status,
                            onSelected = { status = it }
                        )
                    }
                }
                item {
                    FilterCard(icon = Icons.Default.CalendarMonth, title = "Attendance") {
                        // "" means any attendance; "present" and "absent" are the stored filter
                        // values.
                        ChoiceRow(
                            values = listOf("" to "All", "present" to "Present", "absent" to "Absent"),
                            selected = attendanceStatus,
                            onSelected = { attendanceStatus = it }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Wraps a filter control in a rounded surface card with a tinted icon and title header above the
 * supplied content.
 */
@Composable
private fun FilterCard(
    icon: ImageVector,
    title: String,
    content: @Composable () -> Unit
) {
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = appPrimary)
                Spacer(modifier = Modifier.width(10.dp))
                Text(title, color = appTextPrimary, fontSize = 18.sp)
            }
            Spacer(modifier = Modifier.height(10.dp))
            content()
        }
    }
}

/**
 * Shows value in a bordered box and opens a bottom sheet on tap. options are (id, label) pairs,
 * and an extra allLabel row always reports "" to onSelected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FilterOptionField(
    value: String,
    options: List<Pair<String, String>>,
    allLabel: String,
    onSelected: (String) -> Unit
) {
    // Not keyed, so each field keeps its own sheet flag across recompositions.
    var sheetVisible by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, appTextSecondary.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
            .clickable { sheetVisible = true }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = appTextPrimary,
            fontSize = 16.sp
        )
        Text("\u2304", color = appTextSecondary, fontSize = 22.sp)
    }
    // The sheet exists only while the flag is true; dismissing it by swipe or scrim only clears
    // the flag and reports no selection.
    if (sheetVisible) {
        ModalBottomSheet(
            onDismissRequest = { sheetVisible = false },
            containerColor = appSurface
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                Text("Select option", fontSize = 22.sp, color = appTextPrimary)
                Spacer(modifier = Modifier.height(12.dp))
                // The fixed 360dp height keeps long option lists scrolling inside the sheet
                // instead of growing it.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(360.dp)
                ) {
                    // The all row is checked when value equals allLabel, which holds because
                    // callers pass allLabel as value when nothing is selected.
                    item {
                        FilterOptionRow(
                            label = allLabel,
                            selected = value == allLabel,
                            onClick = {
                                onSelected("")
                                sheetVisible = false
                            }
                        )
                    }
                    // Selection is matched by label text, because value carries the displayed
                    // label rather than the id. Choosing a row reports the id and then closes the
                    // sheet.
                    items(options) { option ->
                        FilterOptionRow(
                            label = option.second,
                            selected = option.second == value,
                            onClick = {
                                onSelected(option.first)
                                sheetVisible = false
                            }
                        )
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

/**
 * One full-width tappable option row, with a trailing mark drawn only when selected is true.
 */
@Composable
fun FilterOptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = appTextPrimary,
            fontSize = 17.sp
        )
        if (selected) Text("\u2713", color = appPrimary, fontSize = 22.sp)
    }
}

/**
 * Segmented control of equal-weight buttons, one per (value, label) pair, with the button whose
 * value equals selected drawn in the primary color. Tapping the selected button reports its value
 * again rather than clearing it.
 */
@Composable
private fun ChoiceRow(
    values: List<Pair<String, String>>,
    selected: String,
    onSelected: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Weight 1 on each button splits the width evenly after the 6dp gaps; for the four gender
        // choices each button gets a quarter of what remains.
        values.forEach { (value, label) ->
            val isSelected = value == selected
            Button(
                onClick = { onSelected(value) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isSelected) appPrimary else appBackground,
                    contentColor = if (isSelected) Color.White else appTextSecondary
                ),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
            ) {
                Text(label, fontSize = 12.sp)
            }
        }
    }
}
