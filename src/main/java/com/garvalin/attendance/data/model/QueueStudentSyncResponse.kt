/*
 * Holds the outcome of queueing students for sync, counting queued and skipped students.
 */
package com.garvalin.attendance.data.model

data class QueueStudentSyncResponse(
    val success: Boolean = false,
    val message: String? = null,
    val queuedCount: Int = 0,
    val skippedCount: Int = 0
)
