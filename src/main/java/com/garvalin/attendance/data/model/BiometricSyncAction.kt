/*
 * Defines the two action strings used for biometric user sync, one to add or update and one to
 * remove.
 */
package com.garvalin.attendance.data.model

object BiometricSyncAction {
    const val ADD_OR_UPDATE = "create_or_update"
    const val REMOVE = "delete_user"
}
