/*
 * Immutable snapshot of the login form: the three fields as typed, whether the password is shown,
 * the busy and error states, and a one-shot flag raised when a login succeeds until the screen
 * acknowledges it.
 */
package com.garvalin.attendance.ui.login

data class LoginUiState(
    // The country dialling code, such as +91, sent as the login's countryCode.
    val countryCode: String = "",
    // The phone number or email, sent as the login's phoneOrEmail.
    val phoneOrEmail: String = "",
    val password: String = "",
    val isPasswordVisible: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isLoginSuccessful: Boolean = false
)
