/*
 * Carries the same device server settings plus an endpoint template; null or false defaults let
 * any field be omitted.
 */
package com.garvalin.attendance.data.model

data class DeviceSetupDefaultsDto(
    val serverMode: String? = null,
    val enableDomainName: Boolean = false,
    val serverAddress: String? = null,
    val serverPort: Int? = null,
    val enableProxyServer: Boolean = false,
    val deviceModel: String? = null,
    val endpointTemplate: String? = null
)
