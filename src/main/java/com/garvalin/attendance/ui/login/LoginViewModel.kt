/*
 * Holds the login form and signs in through AuthRepository. Each field change clears the last
 * error. login checks that no field is blank (the country code only for a phone number), then
 * sends the country code, the phone number or email (an email when it holds an @) and the
 * password. The repository saves the session on success, which switches MainActivity to the main
 * screen; a failure shows the repository's message.
 */
package com.garvalin.attendance.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvalin.attendance.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun onCountryCodeChange(value: String) {
        _uiState.update { it.copy(countryCode = value, errorMessage = null) }
    }

    fun onPhoneOrEmailChange(value: String) {
        _uiState.update { it.copy(phoneOrEmail = value, errorMessage = null) }
    }

    fun onPasswordChange(value: String) {
        _uiState.update { it.copy(password = value, errorMessage = null) }
    }

    fun togglePasswordVisibility() {
        _uiState.update { it.copy(isPasswordVisible = !it.isPasswordVisible) }
    }

    fun login() {
        val state = _uiState.value
        if (state.isLoading) {
            return
        }

        // The first blank field decides the message, and no request is sent.
        val blankFieldMessage = when {
            state.countryCode.isBlank() && !state.phoneOrEmail.contains("@") -> "Enter your country code."
            state.phoneOrEmail.isBlank() -> "Enter your phone number or email."
            state.password.isBlank() -> "Enter your password."
            else -> null
        }
        if (blankFieldMessage != null) {
            _uiState.update { it.copy(errorMessage = blankFieldMessage) }
            return
        }

        _uiState.update { it.copy(isLoading = true, errorMessage = null) }

        viewModelScope.launch {
            val phoneOrEmail = state.phoneOrEmail.trim()
            val result = authRepository.login(
                phoneOrEmail = phoneOrEmail,
                countryCode = state.countryCode.trim(),
                password = state.password,
                loginType = if (phoneOrEmail.contains("@")) "email" else "phone"
            )

            result.fold(
                onSuccess = {
                    // The password is not kept once the session is saved.
                    _uiState.update {
                        it.copy(isLoading = false, password = "", isLoginSuccessful = true)
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(isLoading = false, errorMessage = error.message ?: "Login failed.")
                    }
                }
            )
        }
    }

    fun acknowledgeLoginSuccess() {
        _uiState.update { it.copy(isLoginSuccessful = false) }
    }
}
