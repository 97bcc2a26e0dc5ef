/*
 * Provides a shared composable close icon as a single top-level lambda value.
 */
package com.garvalin.attendance.ui.studentdetails.paynow

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.garvalin.attendance.ui.theme.appTextPrimary

/**
 * Tint comes from the app theme, and screen readers announce the description text.
 */
internal val closeIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Close payment page", tint = appTextPrimary)
}
