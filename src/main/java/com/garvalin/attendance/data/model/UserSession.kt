/*
 * Holds the signed-in user's token, identity, account type and business profile. Only the first
 * five values must be given, since the contact fields and image fields default to empty strings.
 */
package com.garvalin.attendance.data.model

data class UserSession(
    val token: String,
    val userId: String,
    val userName: String,
    val accountTypeId: String,
    val businessName: String,
    val businessAddress: String = "",
    val businessPhone: String = "",
    val businessEmail: String = "",
    val businessWebsite: String = "",
    val businessGstNumber: String = "",
    val businessLogo: String = "",
    val profileImage: String = ""
)
