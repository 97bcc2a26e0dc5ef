/*
 * Two reusable composable icon lambdas for a header, a back arrow and an overflow icon, share one
 * size and appTextPrimary tint.
 */
package com.garvalin.attendance.ui.studentdetails

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvalin.attendance.ui.theme.appTextPrimary

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and "Back" is what accessibility
 * services read.
 */
internal val backArrowLambda: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack, "Back",
        Modifier.size(27.dp),
        appTextPrimary
    )
}

/**
 * Same 27.dp size as the back arrow, so both header icons line up.
 */
internal val moreOptionsLambda: @Composable () -> Unit = {
    Icon(
        Icons.Default.MoreVert, "More options",
        Modifier.size(27.dp),
        appTextPrimary
    )
}
