/*
 * Draws the app's bottom navigation bar and adds four small helpers that read the current value
 * out of student-detail Compose State holders. The bar builds one item per entry of
 * mainNavigationItems, highlights the one whose route equals the current route, and passes the
 * tapped item's route back through onNavigate.
 */
package com.garvalin.attendance.ui.main

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.garvalin.attendance.ui.studentdetails.StudentAttendanceUiState
import com.garvalin.attendance.ui.studentdetails.StudentFeeUiState
import com.garvalin.attendance.ui.studentdetails.StudentPaymentsUiState
import com.garvalin.attendance.ui.studentdetails.devicesync.StudentDeviceSyncUiState
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appTextSecondary

/**
 * Draws a bar with 24dp rounded top corners and a 2dp appPrimary stroke along its top edge, and
 * shows one NavigationBarItem per entry of mainNavigationItems.
 */
@Composable
internal fun MainBottomNavigation(currentRoute: String?, onNavigate: (String) -> Unit) {
    NavigationBar(
        modifier = Modifier
            .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            // Outline along the top edge, following the rounded top corners
            .drawBehind {
                // Because clip comes before drawBehind, the half of this 2dp stroke that lies
                // above y = 0 is cut off, so the visible line is about 1dp thick.
                val strokeWidth = 2.dp.toPx()
                val corner = 24.dp.toPx()
                // The open path runs from (0, corner) up to (corner, 0), across to (width -
                // corner, 0), then down to (width, corner). For example, with width 1080px and
                // corner 63px it ends at (1080, 63). The sides and bottom are never stroked.
                val outlinePath = Path().apply {
                    moveTo(0f, corner)
                    quadraticBezierTo(0f, 0f, corner, 0f)
                    lineTo(size.width - corner, 0f)
                    quadraticBezierTo(size.width, 0f, size.width, corner)
                }
                drawPath(
                    path = outlinePath,
                    color = appPrimary,
                    style = Stroke(width = strokeWidth)
                )
            },
        containerColor = appSurface,
        tonalElevation = 0.dp
    ) {
        // An item is highlighted only when its route exactly equals currentRoute. Tapping an item
        // calls onNavigate with its route even if that item is already selected.
        mainNavigationItems.forEach { item ->
            val selected = currentRoute == item.route
            NavigationBarItem(
                selected = selected,
                onClick = { onNavigate(item.route) },
                icon = {
                    Icon(
                        imageVector = item.icon,
                        contentDescription = item.title
                    )
                },
                label = { Text(item.title) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = appPrimary,
                    selectedTextColor = appPrimary,
                    indicatorColor = appPrimary.copy(alpha = 0.13f),
                    unselectedIconColor = appTextSecondary,
                    unselectedTextColor = appTextSecondary
                )
            )
        }
    }
}

/**
 * Each of these four helpers returns state.value at the moment it is called, unwrapping the State
 * for its caller.
 */
private fun studentAttendanceValue(state: State<StudentAttendanceUiState>): StudentAttendanceUiState = state.value

private fun studentPaymentsValue(state: State<StudentPaymentsUiState>): StudentPaymentsUiState = state.value

private fun studentFeeValue(state: State<StudentFeeUiState>): StudentFeeUiState = state.value

private fun studentDeviceSyncValue(state: State<StudentDeviceSyncUiState>): StudentDeviceSyncUiState = state.value
