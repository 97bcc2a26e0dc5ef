/*
 * Holds one device setup record as Gson reads it from JSON, with the "_id" key mapped to id and
 * nested instructions.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and absent keys
 * keep these empty, false or null values.
 */
data class DeviceSetupDto(
    @SerializedName("_id") val id: String = "",
    val accountTypeId: String = "",
    val userId: String? = null,
    val setupName: String = "",
    val serialNumber: String = "",
    val deviceModel: String = "",
    val notes: String? = null,
    val serverMode: String? = null,
    val enableDomainName: Boolean = false,
    val serverAddress: String? = null,
    val serverPort: Int? = null,
    val enableProxyServer: Boolean = false,
    val isActive: Boolean = false,
    val lastSeenAt: String? = null,
    val lastAttendanceReceivedAt: String? = null,
    val endpointUrl: String? = null,
    val deviceInstructions: DeviceInstructionsDto? = null,
)
