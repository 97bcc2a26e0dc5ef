/*
 * Pairs a navigation route with the title and icon shown for it.
 */
package com.garvalin.attendance.ui.main

import androidx.compose.ui.graphics.vector.ImageVector

data class MainNavigationItem(
    val route: String,
    val title: String,
    val icon: ImageVector
)
