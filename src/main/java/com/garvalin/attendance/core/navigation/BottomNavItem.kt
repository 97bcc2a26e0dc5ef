/*
 * Bottom navigation bar entries, each pairing a route with a label and an icon for one tab.
 */
package com.garvalin.attendance.core.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Today
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each entry is a singleton: the route identifies the tab, the title is its visible label and the
 * icon its image.
 */
sealed class BottomNavItem(
    val route: String,
    val title: String,
    val icon: ImageVector
) {
    data object Attendance : BottomNavItem("attendance", "Attendance", Icons.Default.Today)
    data object Students : BottomNavItem("students", "Students", Icons.Default.People)
    data object Overview : BottomNavItem("overview", "Overview", Icons.Default.Home)
    /**
     * Uses the same "fees" route string as AppScreen.Fees.
     */
    data object Fees : BottomNavItem("fees", "Fees", Icons.Default.AccountBalanceWallet)
}
