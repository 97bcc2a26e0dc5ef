/*
 * Navigation destinations and their route strings.
 */
package com.garvalin.attendance.core.navigation

sealed class AppScreen(val route: String) {
    data object Splash : AppScreen("splash")
    data object Login : AppScreen("login")
    data object Home : AppScreen("home")
    data object Fees : AppScreen("fees")
    data object StudentDetails : AppScreen("student_details/{studentId}") {
        /**
         * Fills the route pattern's {studentId} placeholder; an empty id gives "student_details/".
         */
        fun create(studentId: String): String = "student_details/$studentId"
    }
}
