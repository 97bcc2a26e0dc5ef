/*
 * Describes one session inside an attendance row, with unparsed time strings and separate check-in
 * and check-out sources.
 */
package com.garvalin.attendance.data.model

data class AttendanceSessionDto(
    val id: String = "",
    val checkInAt: String? = null,
    val checkOutAt: String? = null,
    val durationMinutes: Int = 0,
    val status: String? = null,
    val source: String? = null,
    val checkInSource: String? = null,
    val checkOutSource: String? = null,
    val sequence: Int? = null,
)
