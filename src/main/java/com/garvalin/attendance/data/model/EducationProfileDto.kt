package com.garvalin.attendance.data.model

/** Education profile details. */
data class EducationProfileDto(
    val gender: String? = null,
    val dateOfBirth: String? = null,
    val admissionDate: String? = null,
    val emergencyContactName: String? = null,
    val emergencyContactPhone: String? = null,
    val relationship: String? = null,
    val bloodGroup: String? = null,
    val guardianName: String? = null,
    val guardianPhone: String? = null,
    val guardianRelationship: String? = null,
    val notes: String? = null
)
