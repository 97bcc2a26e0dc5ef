/*
 * Holds device server settings as an immutable value; every field defaults to null or false, so
 * any subset may be supplied.
 */
package com.garvalin.attendance.data.model

data class DeviceInstructionsDto(
    val serverMode: String? = null,
    val enableDomainName: Boolean = false,
    val serverAddress: String? = null,
    val serverPort: Int? = null,
    val enableProxyServer: Boolean = false,
    val deviceModel: String? = null
)
