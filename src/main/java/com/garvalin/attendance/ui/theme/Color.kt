/*
 * The app's colours: a deep green brand on light surfaces, with dark text that stays readable on
 * every surface and container below.
 */
package com.garvalin.attendance.ui.theme

import androidx.compose.ui.graphics.Color

val appPrimary = Color(0xFF0E5C36)
val appPrimaryContainer = Color(0xFFD5EFDF)
val appBackground = Color(0xFFF4F7F5)
val appSurface = Color(0xFFFFFFFF)
val appSurfaceLight = Color(0xFFEEF3F0)
val appTextPrimary = Color(0xFF17211C)
val appTextSecondary = Color(0xFF5B6660)
val appDivider = Color(0xFFDDE3DF)
val appDanger = Color(0xFFC62828)
val appSuccess = Color(0xFF2E7D32)
val appWarning = Color(0xFFB45F06)
