/*
 * Small pieces shared by the overview and attendance screens: a round student photo loaded from
 * its URL (a person icon when there is none), and the text and colour helpers that turn a row's
 * raw check-in/out times, duration and status into what the screens show.
 */
package com.garvalin.attendance.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garvalin.attendance.ui.theme.appDanger
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appPrimaryContainer
import com.garvalin.attendance.ui.theme.appSuccess
import com.garvalin.attendance.ui.theme.appWarning
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val attendanceTimeFormatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)

@Composable
fun StudentAvatar(
    imageUrl: String?,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: Int = 40
) {
    if (imageUrl.isNullOrBlank()) {
        Box(
            modifier = modifier
                .size(size.dp)
                .background(appPrimaryContainer, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = contentDescription,
                tint = appPrimary
            )
        }
    } else {
        AsyncImage(
            model = imageUrl,
            contentDescription = contentDescription,
            contentScale = ContentScale.Crop,
            modifier = modifier
                .size(size.dp)
                .clip(CircleShape)
        )
    }
}

/**
 * An ISO instant ("2024-05-01T03:30:00Z") is shown in the device's zone; a local date-time is
 * shown as it is; anything else is shown raw, and a missing time as a dash.
 */
fun formatAttendanceTime(value: String?): String {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return "—"
    return runCatching {
        Instant.parse(raw).atZone(ZoneId.systemDefault()).format(attendanceTimeFormatter)
    }.recoverCatching {
        LocalDateTime.parse(raw).format(attendanceTimeFormatter)
    }.getOrDefault(raw)
}

fun formatAttendanceDuration(minutes: Int): String {
    val safeMinutes = minutes.coerceAtLeast(0)
    val hours = safeMinutes / 60
    val rest = safeMinutes % 60
    return if (hours > 0) "${hours}h ${rest}m" else "${rest}m"
}

/**
 * "checked_in" becomes "Checked in"; a blank status reads as "Absent", the row's default.
 */
fun formatAttendanceStatus(status: String?): String {
    val normalized = status?.trim().orEmpty().ifBlank { "absent" }
    return normalized.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
}

fun attendanceStatusColor(status: String?): Color {
    return when (status?.trim()?.lowercase()) {
        "present" -> appSuccess
        "absent", null, "" -> appDanger
        else -> appWarning
    }
}

/**
 * The row's action names what its button does: "check_out" in any case reads "Check out", any
 * other value "Check in", the same split AttendanceViewModel.performAction makes.
 */
fun attendanceActionLabel(action: String?): String {
    return if (action.equals("check_out", ignoreCase = true)) "Check out" else "Check in"
}
