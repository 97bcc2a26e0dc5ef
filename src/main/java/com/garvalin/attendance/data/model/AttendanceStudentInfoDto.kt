/*
 * Holds a student's identity for attendance, with empty-string defaults and an optional member
 * code.
 */
package com.garvalin.attendance.data.model

data class AttendanceStudentInfoDto(
    val customerId: String = "",
    val name: String = "",
    val memberCode: String? = null
)
