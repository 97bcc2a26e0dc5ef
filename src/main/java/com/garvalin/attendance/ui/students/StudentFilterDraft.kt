/*
 * Holds one set of student-list filter choices as an immutable value, with every filter kept as a
 * string; Serializable lets Java serialization write it whole.
 */
package com.garvalin.attendance.ui.students

import java.io.Serializable

/**
 * Being a data class, two drafts are equal only when all eleven fields match, and copy() changes
 * one filter while keeping the rest.
 */
data class StudentFilterDraft(
    val courseId: String,
    val branchId: String,
    val division: String,
    val gender: String,
    val admissionDateFrom: String,
    val admissionDateTo: String,
    val feeStatus: String,
    val attendanceStatus: String,
    val status: String,
    val courseStatus: String,
    val biometricSyncStatus: String
) : Serializable
