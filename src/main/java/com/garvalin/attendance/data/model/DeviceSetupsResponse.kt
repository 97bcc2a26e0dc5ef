/*
 * Carries a success flag, optional message, a device setup list and optional shared defaults.
 */
package com.garvalin.attendance.data.model

data class DeviceSetupsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val setups: List<DeviceSetupDto> = emptyList(),
    val defaults: DeviceSetupDefaultsDto? = null,
)
