/*
 * Snapshot of the device sync sheet: loaded devices, chosen id, loading and submit flags, and
 * messages.
 */
package com.garvalin.attendance.ui.studentdetails.devicesync

import com.garvalin.attendance.data.model.DeviceSetupDto

data class StudentDeviceSyncUiState(
    val devices: List<DeviceSetupDto> = emptyList(),
    val selectedDeviceId: String = "",
    val isLoadingDevices: Boolean = true,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
) {
    /**
     * Searched on each read; null when no device id matches.
     */
    val selectedDevice: DeviceSetupDto?
        get() = devices.find { it.id == selectedDeviceId }
}
