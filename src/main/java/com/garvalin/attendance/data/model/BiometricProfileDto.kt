/*
 * Describes a customer's link to a biometric device, covering the device user, their role there
 * and the latest sync outcome, with every field nullable.
 */
package com.garvalin.attendance.data.model

data class BiometricProfileDto(
    val deviceUserId: String? = null,
    val deviceUserCode: String? = null,
    val deviceRoleCode: String? = null,
    val deviceRoleName: String? = null,
    val preferredSetupId: String? = null,
    val syncStatus: String? = null,
    val lastSyncedAt: String? = null,
    val lastSyncError: String? = null
)
