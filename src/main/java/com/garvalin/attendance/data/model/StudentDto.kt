/*
 * Holds one student record parsed from JSON, mapping the "_id" key to id and keeping the
 * education, biometric and last check-in/out data as nested objects.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor; JSON keys that
 * are absent leave id, accountTypeId and name empty, courseOptions an empty list (the backend
 * never sends it) and every other field null.
 */
data class StudentDto(
    @SerializedName("_id") val id: String = "",
    val accountTypeId: String = "",
    val userId: String? = null,
    val linkedCustomerId: String? = null,
    val name: String = "",
    val email: String? = null,
    val division: String? = null,
    val branchIds: List<String>? = null,
    val contact: String? = null,
    val countryCode: String? = null,
    val address: String? = null,
    val image: String? = null,
    val memberCode: String? = null,
    val status: String? = null,
    val courseActiveStatus: String? = null,
    val educationProfile: EducationProfileDto? = null,
    val biometricProfile: BiometricProfileDto? = null,
    val lastCheckInAndOut: LastCheckInAndOutDto? = null,
    val courseOptions: List<StudentFee> = emptyList()
)
