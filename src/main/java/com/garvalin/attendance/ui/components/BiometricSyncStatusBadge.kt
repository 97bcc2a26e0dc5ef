/*
 * Draws a small circular fingerprint badge whose tint reflects a biometric sync status string. The
 * status is normalised once, and that one value picks both the colour and the accessibility
 * description, so the two always agree.
 */
package com.garvalin.attendance.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvalin.attendance.ui.theme.appSuccess
import com.garvalin.attendance.ui.theme.appWarning

/**
 * Fallback tint for every status other than synced or pending, including null and blank.
 */
private val BiometricNotSyncedColor = Color(0xFF9CA3AF)

@Composable
fun BiometricSyncStatusBadge(
    syncStatus: String?,
    modifier: Modifier = Modifier,
    size: Int = 30
) {
    // Trimming and lowercasing means " Synced " matches "synced", while null becomes an empty
    // string and falls to the not-synced branch.
    val normalizedStatus = syncStatus?.trim()?.lowercase().orEmpty()
    val statusColor = when (normalizedStatus) {
        "synced" -> appSuccess
        "pending" -> appWarning
        else -> BiometricNotSyncedColor
    }

    Box(
        modifier = modifier
            .size(size.dp)
            .background(color = statusColor.copy(alpha = 0.14f), shape = CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Filled.Fingerprint,
            contentDescription = biometricStatusDescription(normalizedStatus),
            modifier = Modifier.size((size * 0.58f).dp),
            tint = statusColor
        )
    }
}

/**
 * Expects the already normalised status and must keep the same keys as the colour choice above.
 */
private fun biometricStatusDescription(status: String): String {
    return when (status) {
        "synced" -> "Biometric synced"
        "pending" -> "Biometric sync pending"
        else -> "Biometric not synced"
    }
}
