/*
 * Builds the payments view model with both repositories and the account and customer identifiers,
 * which a provider's default construction cannot supply.
 */
package com.garvalin.attendance.ui.studentdetails

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvalin.attendance.data.repository.FeesRepository
import com.garvalin.attendance.data.repository.StudentPaymentsRepository

class StudentPaymentsViewModelFactory(
    private val repository: StudentPaymentsRepository,
    private val feesRepository: FeesRepository,
    private val accountTypeId: String,
    private val customerId: String
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts a request for this view model's class or any of its supertypes; every other
        // class falls through to the exception below.
        if (modelClass.isAssignableFrom(StudentPaymentsViewModel::class.java)) {
            return StudentPaymentsViewModel(repository, feesRepository, accountTypeId, customerId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
