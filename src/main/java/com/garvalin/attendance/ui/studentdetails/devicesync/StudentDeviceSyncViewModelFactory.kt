/*
 * Builds StudentDeviceSyncViewModel from a repository and the account and student ids, which the
 * default provider cannot supply to its constructor.
 */
package com.garvalin.attendance.ui.studentdetails.devicesync

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvalin.attendance.data.repository.BiometricDeviceRepository

class StudentDeviceSyncViewModelFactory(
    private val repository: BiometricDeviceRepository,
    private val accountTypeId: String,
    private val studentId: String
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A request for any other class reaches the IllegalArgumentException naming that class;
        // the cast to T holds only because this check passed.
        if (modelClass.isAssignableFrom(StudentDeviceSyncViewModel::class.java)) {
            return StudentDeviceSyncViewModel(
                repository = repository,
                accountTypeId = accountTypeId,
                studentId = studentId
            ) as T
        }

        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
