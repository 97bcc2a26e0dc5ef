/*
 * Represents the app session as loading, logged out, or logged in with a UserSession.
 */
package com.garvalin.attendance

import com.garvalin.attendance.data.model.UserSession

sealed interface AppSessionState {
    data object Loading : AppSessionState
    data object LoggedOut : AppSessionState
    data class LoggedIn(val session: UserSession) : AppSessionState
}
