/*
 * Login credentials, defaulting to a phone login with country code +91.
 */
package com.garvalin.attendance.data.model

data class LoginRequest(
    val phoneOrEmail: String,
    val countryCode: String = "+91",
    val password: String,
    val loginType: String = "phone"
)
