/*
 * Describes the education profile part of a create-student payload as a Gson data class whose JSON
 * keys equal the property names. Only gender and admissionDate must be passed; dateOfBirth is
 * nullable and defaults to null, and every other text field defaults to an empty string.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class CreateStudentEducationProfile(
    @SerializedName("gender")
    val gender: String,
    @SerializedName("dateOfBirth")
    val dateOfBirth: String? = null,
    @SerializedName("admissionDate")
    val admissionDate: String,
    @SerializedName("emergencyContactName")
    val emergencyContactName: String = "",
    @SerializedName("emergencyContactPhone")
    val emergencyContactPhone: String = "",
    @SerializedName("relationship")
    val relationship: String = "",
    @SerializedName("bloodGroup")
    val bloodGroup: String = "",
    @SerializedName("guardianName")
    val guardianName: String = "",
    @SerializedName("guardianPhone")
    val guardianPhone: String = "",
    @SerializedName("guardianRelationship")
    val guardianRelationship: String = "",
    @SerializedName("notes")
    val notes: String = ""
)
