/*
 * Builds the JSON body for creating a student, with CreateStudentEducationProfile nested under the
 * educationProfile key.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * userId, accountTypeId, name, memberCode, contact and countryCode have no default; optional text
 * defaults to empty and branchIds to an empty list. educationProfile is last and has no default,
 * so callers who skip earlier optional fields must use named arguments.
 */
data class CreateStudentRequest(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("accountTypeId")
    val accountTypeId: String,
    @SerializedName("accountTypeName")
    val accountTypeName: String = "",
    @SerializedName("name")
    val name: String,
    @SerializedName("memberCode")
    val memberCode: String,
    @SerializedName("contact")
    val contact: String,
    @SerializedName("countryCode")
    val countryCode: String,
    @SerializedName("email")
    val email: String = "",
    @SerializedName("division")
    val division: String = "",
    @SerializedName("branchIds")
    val branchIds: List<String> = emptyList(),
    @SerializedName("address")
    val address: String = "",
    @SerializedName("image")
    val image: String = "",
    @SerializedName("educationProfile")
    val educationProfile: CreateStudentEducationProfile
)
