/*
 * Carries the filter choices, division names and branch entries, each an empty list when absent,
 * plus a status flag and message.
 */
package com.garvalin.attendance.data.model

data class StudentFilterOptionsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val divisions: List<String> = emptyList(),
    val branches: List<StudentFilterBranchDto> = emptyList()
)
