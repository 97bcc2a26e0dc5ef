/*
 * Holds one student's attendance row: identity, branch and course links, raw check-in and
 * check-out strings, and a list of AttendanceSessionDto records.
 */
package com.garvalin.attendance.data.model

/**
 * Keeps both student_id and studentId. Built with no arguments, a row reads as absent with action
 * check_in.
 */
data class AttendanceRowDto(
    val id: String = "",
    val student_id: String? = null,
    val studentId: String? = null,
    val studentName: String = "",
    val studentImage: String? = null,
    val biometricSyncStatus: String? = null,
    val customerId: String = "",
    val branchIds: List<String> = emptyList(),
    val branchId: String? = null,
    val courseIds: List<String> = emptyList(),
    val subscriptionIds: List<String> = emptyList(),
    val courseTitle: String? = null,
    val checkInAt: String? = null,
    val checkOutAt: String? = null,
    val durationMinutes: Int = 0,
    val sessions: List<AttendanceSessionDto> = emptyList(),
    val status: String = "absent",
    val action: String = "check_in",
    val attendanceId: String? = null,
    val sessionCount: Int = 0,
)
