/*
 * Drives a screen that adds one student to, or removes them from, one of a business account's
 * biometric devices. The device list loads at construction, and a selected device id is kept in
 * one immutable UI state that is published read-only through uiState. Add or remove requests go to
 * the repository for that selection. Every change goes through update with copy, so the loading,
 * submitting, error and message fields change together.
 */
package com.garvalin.attendance.ui.studentdetails.devicesync

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvalin.attendance.data.repository.BiometricDeviceRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class StudentDeviceSyncViewModel(
    private val repository: BiometricDeviceRepository,
    private val accountTypeId: String,
    private val studentId: String
) : ViewModel() {

    /**
     * Only this class writes the state; clearMessage lets the UI drop an error or success text
     * once it has been shown.
     */
    private val _uiState = MutableStateFlow(StudentDeviceSyncUiState())
    val uiState: StateFlow<StudentDeviceSyncUiState> = _uiState.asStateFlow()

    init {
        // Loading starts as soon as the factory builds the view model; calling loadDevices again
        // refreshes the list.
        loadDevices()
    }

    /**
     * Loads the business' biometric devices and keeps the selection valid.
     */
    fun loadDevices() {
        // Without an account id there is nothing to query, so the error is set at once and no
        // coroutine starts.
        if (accountTypeId.isBlank()) {
            _uiState.update {
                it.copy(
                    isLoadingDevices = false,
                    errorMessage = "Business account information is missing."
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingDevices = true,
                    errorMessage = null
                )
            }

            repository.getDevices(accountTypeId = accountTypeId)
                .onSuccess { response ->
                    val devices = response.setups

                    // The previous choice survives a reload only if it is non-blank and still in
                    // the new list. Otherwise the first device is picked, or an empty id if the
                    // list is empty. Example: "b" with devices [a, b] stays "b"; with [a, c] it
                    // becomes "a".
                    _uiState.update { current ->
                        val selectedDeviceId =
                            current.selectedDeviceId.takeIf { selectedId ->
                                selectedId.isNotBlank() &&
                                        devices.any { device -> device.id == selectedId }
                            } ?: devices.firstOrNull()?.id.orEmpty()

                        current.copy(
                            devices = devices,
                            selectedDeviceId = selectedDeviceId,
                            isLoadingDevices = false,
                            errorMessage = null
                        )
                    }
                }
                .onFailure { exception ->
                    _uiState.update {
                        // A failed load clears the list and the selection, so add and remove stop
                        // at the select-device error until a later load succeeds.
                        it.copy(
                            devices = emptyList(),
                            selectedDeviceId = "",
                            isLoadingDevices = false,
                            errorMessage = exception.message ?: "Unable to load devices."
                        )
                    }
                }
        }
    }

    /**
     * Marks the selected device.
     */
    fun onDeviceSelected(setupId: String) {
        // The selection cannot change while a request runs, and picking a device also clears
        // earlier error and success text.
        if (_uiState.value.isSubmitting) return

        _uiState.update {
            it.copy(
                selectedDeviceId = setupId,
                errorMessage = null,
                successMessage = null
            )
        }
    }

    /**
     * Queues a sync of the student onto the selected device.
     */
    fun addStudentToDevice() {
        queueSync(isRemove = false)
    }

    /**
     * Queues student removal from the selected device.
     */
    fun removeStudentFromDevice() {
        queueSync(isRemove = true)
    }

    private fun queueSync(isRemove: Boolean) {
        // The device id sent to the repository comes from this snapshot, even though the request
        // runs later in the coroutine.
        val currentState = _uiState.value

        // The guards run in order: a request in flight, then a missing device, then a missing
        // student. Each guard after the first sets an error and returns before any repository
        // call.
        if (currentState.isSubmitting) return

        if (currentState.selectedDeviceId.isBlank()) {
            _uiState.update {
                it.copy(errorMessage = "Select a biometric device.")
            }
            return
        }

        if (studentId.isBlank()) {
            _uiState.update {
                it.copy(errorMessage = "Student information is missing.")
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isSubmitting = true,
                    errorMessage = null,
                    successMessage = null
                )
            }

            val result = if (isRemove) {
                repository.removeStudentFromDevice(
                    accountTypeId = accountTypeId,
                    setupId = currentState.selectedDeviceId,
                    studentId = studentId
                )
            } else {
                repository.addStudentToDevice(
                    accountTypeId = accountTypeId,
                    setupId = currentState.selectedDeviceId,
                    studentId = studentId
                )
            }

            result
                .onSuccess { response ->
                    _uiState.update {
                        // A message from the server wins; if it is null, a default text chosen by
                        // isRemove is used.
                        it.copy(
                            isSubmitting = false,
                            errorMessage = null,
                            successMessage = response.message
                                ?: if (isRemove) {
                                    "Student removal queued successfully."
                                } else {
                                    "Student sync queued successfully."
                                }
                        )
                    }
                }
                .onFailure { exception ->
                    _uiState.update {
                        // A failure ends submission and replaces any success text with the
                        // exception message or a generic one.
                        it.copy(
                            isSubmitting = false,
                            errorMessage = exception.message
                                ?: "Unable to synchronize student.",
                            successMessage = null
                        )
                    }
                }
        }
    }

    /**
     * Clears transient messages.
     */
    fun clearMessage() {
        _uiState.update {
            it.copy(
                errorMessage = null,
                successMessage = null
            )
        }
    }
}
