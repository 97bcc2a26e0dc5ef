/*
 * Asks for the listed student ids to be queued for sync under one account type and setup.
 */
package com.garvalin.attendance.data.model

data class QueueStudentSyncRequest(
    val accountTypeId: String,
    val setupId: String,
    val studentIds: List<String>,
    val action: String
)
