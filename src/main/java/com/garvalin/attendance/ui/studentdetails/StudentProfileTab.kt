/*
 * Renders one student's details as a scrolling stack of titled cards. Each card is drawn by
 * ProfileSectionCard and filled with label/value lines from ProfileValueRow. Every value first
 * passes through a small formatter that trims it and, when it is null or blank, swaps in a
 * placeholder ("Not provided" or "Not synced"), so no row is ever left empty. The education and
 * biometric sub-profiles may be null, and the safe calls carry that through to the placeholders.
 * The Sync Error row and the Notes card appear only when they have non-blank text.
 */
package com.garvalin.attendance.ui.studentdetails

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContactPhone
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.ui.theme.appDivider
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appPrimaryContainer
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary

@Composable
fun StudentProfileTab(student: StudentDto) {
    // Cards sit 12dp apart. The whole column scrolls, so any number of cards and wrapped values
    // fit on screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ProfileSectionCard(
            title = "Contact Information",
            icon = Icons.Default.ContactPhone
        ) {
            // formatPhone joins the country code and number into one string, or returns "Not
            // provided" when the number itself is blank.
            ProfileValueRow("Phone", formatPhone(student.countryCode, student.contact))
            ProfileValueRow("Email", student.email.orNotProvided())
            ProfileValueRow("Address", student.address.orNotProvided())
        }

        ProfileSectionCard(
            title = "Student Information",
            icon = Icons.Default.Info
        ) {
            val profile = student.educationProfile
            ProfileValueRow("Gender", profile?.gender.orNotProvided())
            // This reads the same educationProfile as profile above. formatDate keeps only the
            // date part and shows "Not provided" when the value is null or blank.
            ProfileValueRow("Date of Birth", formatDate(student.educationProfile?.dateOfBirth))
            ProfileValueRow("Admission Date", formatDate(student.educationProfile?.admissionDate))
            ProfileValueRow("Blood Group", profile?.bloodGroup.orNotProvided())
            // The status is trimmed and its first letter upper-cased, so " active" becomes
            // "Active". A blank status trims to "", which orNotProvided turns into "Not provided".
            ProfileValueRow(
                "Status",
                student.status
                    ?.trim()
                    ?.replaceFirstChar { character -> character.uppercase() }
                    .orNotProvided()
            )
        }

        ProfileSectionCard(
            title = "Guardian Information",
            icon = Icons.Default.Person
        ) {
            val profile = student.educationProfile
            ProfileValueRow("Guardian", profile?.guardianName.orNotProvided())
            ProfileValueRow("Guardian Phone", profile?.guardianPhone.orNotProvided())
            // Elvis binds looser than the safe calls, so a trimmed non-blank guardianRelationship
            // wins. Otherwise profile.relationship is shown, or "Not provided". For example,
            // guardianRelationship " Father " shows "Father", and a blank one falls through to
            // relationship.
            ProfileValueRow(
                "Relationship",
                profile?.guardianRelationship?.trim()?.takeIf { it.isNotBlank() }
                    ?: profile?.relationship.orNotProvided()
            )
        }

        ProfileSectionCard(
            title = "Emergency Contact",
            icon = Icons.Default.ContactPhone
        ) {
            val profile = student.educationProfile
            ProfileValueRow("Contact Name", profile?.emergencyContactName.orNotProvided())
            ProfileValueRow("Phone", profile?.emergencyContactPhone.orNotProvided())
            // This reads the same relationship field that the guardian card uses as its fallback,
            // so both cards can show the same value.
            ProfileValueRow("Relationship", profile?.relationship.orNotProvided())
        }

        ProfileSectionCard(
            title = "Biometric Information",
            icon = Icons.Default.Fingerprint
        ) {
            val profile = student.biometricProfile
            // Missing device identifiers read "Not synced", while a missing role below reads "Not
            // provided".
            ProfileValueRow("Device User ID", profile?.deviceUserId.orNotSynced())
            ProfileValueRow("Device User Code", profile?.deviceUserCode.orNotSynced())
            ProfileValueRow("Device Role", profile?.deviceRoleName.orNotProvided())
            // Underscores become spaces and only the first character is upper-cased, so
            // "in_progress" shows "In progress" and "FAILED_RETRY" stays "FAILED RETRY". A null or
            // blank status shows "Not synced".
            ProfileValueRow(
                "Sync Status",
                profile?.syncStatus
                    ?.trim()
                    ?.replace("_", " ")
                    ?.replaceFirstChar { character -> character.uppercase() }
                    ?.takeIf { it.isNotBlank() }
                    ?: "Not synced"
            )
            // A null or blank timestamp shows "Not synced", not "Not provided".
            ProfileValueRow("Last Synced", formatDateTime(profile?.lastSyncedAt))
            // The row is left out entirely unless the error text is non-blank after trimming.
            profile?.lastSyncError?.trim()?.takeIf { error -> error.isNotBlank() }?.let { error ->
                ProfileValueRow("Sync Error", error)
            }
        }

        // The Notes card is built only for non-blank notes. Its 9dp top padding matches the
        // vertical padding of ProfileValueRow, so it lines up with the other cards.
        student.educationProfile?.notes?.trim()?.takeIf { notes -> notes.isNotBlank() }?.let { notes ->
            ProfileSectionCard(
                title = "Notes",
                icon = Icons.Default.Info
            ) {
                Text(
                    text = notes,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 9.dp),
                    color = appTextPrimary,
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            }
        }
    }
}

/**
 * Draws a full-width card with a header made of a tinted icon badge and a bold title, then a
 * divider, then the caller's content slot. The slot runs inside the card's Column, so several
 * ProfileValueRow calls stack vertically under the divider.
 */
@Composable
private fun ProfileSectionCard(
    title: String,
    icon: ImageVector,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(
            modifier = Modifier.padding(17.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.size(38.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = appPrimaryContainer
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(21.dp),
                            tint = appPrimary
                        )
                    }
                }
                Spacer(modifier = Modifier.size(11.dp))
                Text(
                    text = title,
                    color = appTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.size(13.dp))
            HorizontalDivider(
                thickness = 1.dp,
                color = appDivider
            )
            Spacer(modifier = Modifier.size(4.dp))
            // Content is placed after a 13dp gap, the divider and a 4dp gap, so every section's
            // first row starts at the same offset.
            content()
        }
    }
}

/**
 * Lays out one label/value pair, with the label given 40% of the width and the value 60% after a
 * 10dp spacer. Long values wrap within their own column. Top alignment keeps the label level with
 * the value's first line.
 */
@Composable
private fun ProfileValueRow(
    label: String,
    value: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.4f),
            color = appTextSecondary,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
        Spacer(modifier = Modifier.size(10.dp))
        Text(
            text = value,
            modifier = Modifier.weight(0.6f),
            color = appTextPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp
        )
    }
}

/**
 * Returns the trimmed string, so "  Jane  " becomes "Jane". Null, empty or whitespace-only input
 * gives "Not provided".
 */
private fun String?.orNotProvided(): String {
    return this
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: "Not provided"
}

/**
 * Same trim-and-fallback rule as orNotProvided, but the placeholder is "Not synced". It is used
 * for fields that are filled in by device sync.
 */
private fun String?.orNotSynced(): String {
    return this
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: "Not synced"
}

/**
 * A blank or null contact returns "Not provided" whatever the code is. A code without "+" gets one
 * added, so ("91", "12345") gives "+91 12345" and "+44" is kept as is. With a blank code, " 12345"
 * is trimmed to "12345".
 */
private fun formatPhone(
    countryCode: String?,
    contact: String?
): String {
    val phone = contact?.trim().orEmpty()
    if (phone.isBlank()) return "Not provided"

    val code = countryCode
        ?.trim()
        .orEmpty()
        .let { raw ->
            when {
                raw.isBlank() -> ""
                raw.startsWith("+") -> raw
                else -> "+$raw"
            }
        }

    return "$code $phone".trim()
}

/**
 * Keeps the first 10 characters, which for an ISO-8601 timestamp is the year-month-day part.
 * Shorter strings are returned whole, and the value is not trimmed first.
 */
private fun formatDate(value: String?): String {
    if (value.isNullOrBlank()) return "Not provided"
    return value.take(10)
}

/**
 * Every "T" is replaced by a space before the cut to 16 characters, so an ISO-8601 timestamp
 * becomes its date and hours:minutes. Seconds and the zone are dropped.
 */
private fun formatDateTime(value: String?): String {
    if (value.isNullOrBlank()) return "Not synced"
    return value.replace("T", " ").take(16)
}
