/*
 * Describes one attendance change for a customer on a date and branch: the action, its source, the
 * status transition, a stats delta and the affected row. Every field defaults to null, so callers
 * must null-check each value.
 */
package com.garvalin.attendance.data.model

data class AttendanceEventDto(
    val accountTypeId: String? = null,
    val customerId: String? = null,
    val attendanceDate: String? = null,
    val branchId: String? = null,
    val action: String? = null,
    val source: String? = null,
    val previousStatus: String? = null,
    val nextStatus: String? = null,
    val statsDelta: AttendanceStatsDeltaDto? = null,
    val row: AttendanceRowDto? = null,
    val emittedAt: String? = null,
    val sessionCount: Int? = null
)
