/*
 * Holds a fixed status bar colour and a loading screen that shows a centred spinner over the theme
 * background.
 */
package com.garvalin.attendance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.garvalin.attendance.ui.theme.appPrimary

private val ChatBStatusBarColor = Color(9, 62, 37)

@Composable
private fun AppLoadingScreen() {
    // Fills the whole screen with the theme background so nothing behind shows while the spinner
    // is visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        // Tinted with the app's primary colour instead of the theme default.
        CircularProgressIndicator(color = appPrimary)
    }
}
