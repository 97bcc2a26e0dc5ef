/*
 * The login form shown while no session is stored: country code, phone or email, and a password
 * with a show/hide toggle, then the error text and a Log in button that shows a spinner while the
 * request runs. A successful login is acknowledged once; the main screen opens when the saved
 * session reaches MainActivity.
 */
package com.garvalin.attendance.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.garvalin.attendance.ui.theme.appBackground
import com.garvalin.attendance.ui.theme.appDanger
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary

/**
 * Renders the login form entirely from LoginUiState and sends every edit, visibility toggle and
 * submit back through the caller's callbacks, keeping no state of its own. The caller must write
 * each change back into uiState for it to show on screen. The isLoading flag locks the fields and
 * the button while a request runs. The isLoginSuccessful flag is handed back through
 * onLoginSuccessAcknowledged, which LoginViewModel uses to lower it again.
 */
@Composable
fun LoginScreen(
    uiState: LoginUiState,
    onCountryCodeChange: (String) -> Unit,
    onPhoneOrEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onTogglePassword: () -> Unit,
    onLoginClick: () -> Unit,
    onLoginSuccessAcknowledged: () -> Unit,
) {
    // The success flag is one-shot: it is cleared as soon as the screen has seen it.
    LaunchedEffect(uiState.isLoginSuccessful) {
        // The effect restarts whenever the flag changes. Once the acknowledgement sets it back to
        // false, the effect runs again but this check skips the callback, so each success is
        // reported once.
        if (uiState.isLoginSuccessful) {
            onLoginSuccessAcknowledged()
        }
    }

    // imePadding comes before verticalScroll, so the scroll area shrinks above the keyboard and
    // the lower fields and the button can still be scrolled into view. The padding comes after the
    // scroll, so it insets the scrolled content rather than the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "Attendance & Fees",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = appPrimary
        )
        Text(
            text = "Sign in with your phone number or email.",
            style = MaterialTheme.typography.bodyMedium,
            color = appTextSecondary
        )

        // Each field shows only what uiState holds, so typed text appears only after the
        // callback's update comes back as new state. All three fields are disabled while isLoading
        // is true.
        OutlinedTextField(
            value = uiState.countryCode,
            onValueChange = onCountryCodeChange,
            label = { Text("Country code") },
            placeholder = { Text("+91") },
            singleLine = true,
            enabled = !uiState.isLoading,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
            modifier = Modifier.fillMaxWidth()
        )

        // LoginViewModel sends this text as an email when it contains an @ and as a phone number
        // otherwise. Only the phone case needs a country code.
        OutlinedTextField(
            value = uiState.phoneOrEmail,
            onValueChange = onPhoneOrEmailChange,
            label = { Text("Phone or email") },
            singleLine = true,
            enabled = !uiState.isLoading,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            modifier = Modifier.fillMaxWidth()
        )

        // Pressing Done on the keyboard calls onLoginClick, the same action as the button.
        // LoginViewModel.login returns early while a request is already running.
        OutlinedTextField(
            value = uiState.password,
            onValueChange = onPasswordChange,
            label = { Text("Password") },
            singleLine = true,
            enabled = !uiState.isLoading,
            visualTransformation = if (uiState.isPasswordVisible) {
                // With VisualTransformation.None the text shows as typed. Otherwise
                // PasswordVisualTransformation masks each character while the stored value stays
                // unchanged.
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            trailingIcon = {
                IconButton(onClick = onTogglePassword) {
                    // The icon and its description show what a tap would do: while the password is
                    // visible it shows VisibilityOff and reads "Hide password".
                    Icon(
                        imageVector = if (uiState.isPasswordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (uiState.isPasswordVisible) "Hide password" else "Show password",
                        tint = appTextSecondary
                    )
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onLoginClick() }),
            modifier = Modifier.fillMaxWidth()
        )

        // The error text is drawn only when errorMessage is non-null. LoginViewModel clears it on
        // any field edit and when a request starts.
        uiState.errorMessage?.let { message ->
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = appDanger
            )
        }

        // The button is disabled while isLoading is true, so it cannot send a second request
        // during one that is still running.
        Button(
            onClick = onLoginClick,
            enabled = !uiState.isLoading,
            colors = ButtonDefaults.buttonColors(containerColor = appPrimary, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // While loading, the 18dp spinner and the 8dp spacer sit before the label in a
                // vertically centred row, so the label moves right instead of being replaced.
                if (uiState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = appTextPrimary
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text("Log in")
            }
        }
    }
}
