/*
 * The Material 3 theme that MainActivity wraps around the whole app, built from the colours in
 * Color.kt.
 */
package com.garvalin.attendance.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only a light scheme is built, and it is used as given, so the app looks the same whatever the
 * system dark-theme setting is; colour slots not named here keep lightColorScheme's defaults.
 */
private val AppColorScheme = lightColorScheme(
    primary = appPrimary,
    onPrimary = Color.White,
    primaryContainer = appPrimaryContainer,
    onPrimaryContainer = appTextPrimary,
    background = appBackground,
    onBackground = appTextPrimary,
    surface = appSurface,
    onSurface = appTextPrimary,
    surfaceVariant = appSurfaceLight,
    onSurfaceVariant = appTextSecondary,
    outline = appDivider,
    error = appDanger,
    onError = Color.White,
)

/**
 * Only the colour scheme is passed, so typography and shapes stay MaterialTheme's defaults for
 * every screen inside content.
 */
@Composable
fun ChatBAttendanceAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AppColorScheme, content = content)
}
