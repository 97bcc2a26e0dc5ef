/*
 * Shows the paged student list from StudentsUiState: a top bar with the "Student options" menu
 * (add, filter, sync device), the stats, a search field, and one card per student with photo,
 * name, member code, course status, status and biometric badge, plus Edit and Record payment
 * actions. Pull to refresh, the retry controls and the load-more footer report back through the
 * callbacks; tapping a photo opens it in a full preview. Fixed pieces come from
 * ComposableSingletonsStudentsScreen.
 */
package com.garvalin.attendance.ui.students

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.ui.components.BiometricSyncStatusBadge
import com.garvalin.attendance.ui.theme.appBackground
import com.garvalin.attendance.ui.theme.appDanger
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appPrimaryContainer
import com.garvalin.attendance.ui.theme.appSuccess
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary

/**
 * The full-screen spinner and error show only while no students are held; with students on
 * screen a failed load or refresh shows as a banner above the list instead. Leaving for the add
 * or edit form marks the list stale, so it refreshes once when the screen comes back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentsScreen(
    state: StudentsUiState,
    onSearchChanged: (String) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onRetryLoadMore: () -> Unit,
    onStudentClick: (StudentDto) -> Unit,
    onAddStudentClick: () -> Unit,
    onSyncDeviceClick: () -> Unit,
    onFilterClick: () -> Unit,
    onRecordPaymentClick: (StudentDto) -> Unit,
    onEditClick: (StudentDto) -> Unit
) {
    val singletons = ComposableSingletonsStudentsScreen
    var menuExpanded by remember { mutableStateOf(false) }
    var previewImage by remember { mutableStateOf<String?>(null) }
    // Saved with the back stack entry, so it survives the trip to the form and back.
    var refreshOnReturn by rememberSaveable { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        if (refreshOnReturn) {
            refreshOnReturn = false
            if (!state.isLoading && !state.isRefreshing && !state.isLoadingMore) onRefresh()
        }
    }

    Scaffold(
        containerColor = appBackground,
        topBar = {
            TopAppBar(
                title = { Text("Students", color = Color.White, fontWeight = FontWeight.SemiBold) },
                actions = {
                    Box {
                        IconButton(
                            onClick = { menuExpanded = true },
                            content = singletons.studentOptionsIcon
                        )
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false }
                        ) {
                            DropdownMenuItem(
                                text = singletons.addStudentMenuText,
                                leadingIcon = singletons.addStudentMenuIcon,
                                onClick = {
                                    menuExpanded = false
                                    refreshOnReturn = true
                                    onAddStudentClick()
                                }
                            )
                            DropdownMenuItem(
                                text = singletons.filterStudentsMenuText,
                                leadingIcon = singletons.filterStudentsMenuIcon,
                                onClick = {
                                    menuExpanded = false
                                    onFilterClick()
                                }
                            )
                            DropdownMenuItem(
                                text = singletons.syncDeviceMenuText,
                                leadingIcon = singletons.syncDeviceMenuIcon,
                                onClick = {
                                    menuExpanded = false
                                    onSyncDeviceClick()
                                }
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = appPrimary)
            )
        }
    ) { paddingValues ->
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item(key = "stats") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        StatCard("Total", state.stats.totalStudents, Modifier.weight(1f))
                        StatCard("Active", state.stats.activeStudents, Modifier.weight(1f))
                        StatCard("Inactive", state.stats.inactiveStudents, Modifier.weight(1f))
                    }
                }
                item(key = "search") {
                    OutlinedTextField(
                        value = state.search,
                        onValueChange = onSearchChanged,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = singletons.searchPlaceholder,
                        leadingIcon = singletons.searchIcon,
                        trailingIcon = if (state.search.isNotEmpty()) {
                            {
                                IconButton(
                                    onClick = { onSearchChanged("") },
                                    content = singletons.clearSearchIcon
                                )
                            }
                        } else {
                            null
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp)
                    )
                }
                when {
                    state.isLoading && state.students.isEmpty() -> item(key = "loading") {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = appPrimary)
                        }
                    }

                    state.errorMessage != null && state.students.isEmpty() -> item(key = "error") {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(state.errorMessage, color = appDanger, fontSize = 14.sp)
                            Spacer(Modifier.size(12.dp))
                            Button(
                                onClick = onRetry,
                                colors = ButtonDefaults.buttonColors(containerColor = appPrimary),
                                content = singletons.retryButtonText
                            )
                        }
                    }

                    state.students.isEmpty() -> item(key = "empty") {
                        Text(
                            text = "No students found.",
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                            color = appTextSecondary
                        )
                    }

                    else -> {
                        if (state.errorMessage != null) {
                            item(key = "error_banner") {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        state.errorMessage,
                                        modifier = Modifier.weight(1f),
                                        color = appDanger,
                                        fontSize = 13.sp
                                    )
                                    TextButton(onClick = onRetry, content = singletons.retryButtonText)
                                }
                            }
                        }
                        items(state.students) { student ->
                            StudentRow(
                                student = student,
                                onClick = { onStudentClick(student) },
                                onPhotoClick = { previewImage = it },
                                onEditClick = {
                                    refreshOnReturn = true
                                    onEditClick(student)
                                },
                                onRecordPaymentClick = { onRecordPaymentClick(student) }
                            )
                        }
                        // At most one footer: loading, the load-more error, Load more, or the end.
                        when {
                            state.isLoadingMore -> item(
                                key = "loading_more",
                                content = singletons.loadingMoreFooterItem
                            )

                            state.loadMoreErrorMessage != null -> item(key = "load_more_error") {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        state.loadMoreErrorMessage,
                                        modifier = Modifier.weight(1f),
                                        color = appDanger,
                                        fontSize = 12.sp
                                    )
                                    TextButton(
                                        onClick = onRetryLoadMore,
                                        content = singletons.tryAgainButtonText
                                    )
                                }
                            }

                            state.canLoadMore -> item(key = "load_more") {
                                TextButton(onClick = onLoadMore, modifier = Modifier.fillMaxWidth()) {
                                    Text("Load more", color = appPrimary)
                                }
                            }

                            else -> item(key = "end") {
                                Text(
                                    text = "Showing ${state.students.size} of ${state.totalRecords} students",
                                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                                    color = appTextSecondary,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    previewImage?.let { imageUrl ->
        Dialog(onDismissRequest = { previewImage = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.Black)
            ) {
                Box(Modifier.background(appSurface)) {
                    singletons.imagePreviewCaption()
                }
                Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = "Profile photo preview",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                    IconButton(
                        onClick = { previewImage = null },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp)
                            .background(Color.Black.copy(alpha = 0.45f), CircleShape),
                        content = singletons.imagePreviewCloseIcon
                    )
                }
            }
        }
    }
}

/**
 * A no-argument spinner row shown while the next page loads.
 */
@Composable
fun LoadingMoreFooter() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = appPrimary,
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text("Loading more students...", color = appTextSecondary, fontSize = 13.sp)
    }
}

@Composable
private fun StatCard(label: String, value: Int, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(value.toString(), color = appTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(label, color = appTextSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * One student card: tapping the card opens the student, tapping the photo previews it.
 */
@Composable
private fun StudentRow(
    student: StudentDto,
    onClick: () -> Unit,
    onPhotoClick: (String) -> Unit,
    onEditClick: () -> Unit,
    onRecordPaymentClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Column(modifier = Modifier.padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val image = student.image.orEmpty()
                if (image.isNotBlank()) {
                    AsyncImage(
                        model = image,
                        contentDescription = "Photo of ${student.name}",
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .clickable { onPhotoClick(image) },
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .background(appPrimaryContainer, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            student.name.take(1).uppercase(),
                            color = appPrimary,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        student.name,
                        color = appTextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        "ID: ${student.memberCode.orEmpty().ifBlank { "-" }}",
                        color = appTextSecondary,
                        fontSize = 13.sp
                    )
                    Text(
                        "Course status: ${student.courseActiveStatus.orEmpty().ifBlank { "-" }}",
                        color = appTextSecondary,
                        fontSize = 13.sp
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    val status = student.status.orEmpty().ifBlank { "-" }
                    Text(
                        status.replaceFirstChar { it.uppercase() },
                        color = if (status.equals("active", ignoreCase = true)) appSuccess else appDanger,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.size(6.dp))
                    BiometricSyncStatusBadge(syncStatus = student.biometricProfile?.syncStatus)
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onEditClick) { Text("Edit", color = appPrimary) }
                TextButton(onClick = onRecordPaymentClick) { Text("Record payment", color = appPrimary) }
            }
        }
    }
}
