/*
 * Builds StudentsViewModel with the repository and accountTypeId passed in, so the view model
 * provider can create it. Any other requested class is rejected.
 */
package com.garvalin.attendance.ui.students

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvalin.attendance.data.repository.StudentsRepository

class StudentsViewModelFactory(
    private val studentsRepository: StudentsRepository,
    private val accountTypeId: String
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also accepts a supertype of StudentsViewModel, such as ViewModel itself.
        if (modelClass.isAssignableFrom(StudentsViewModel::class.java)) {
            return StudentsViewModel(
                studentsRepository = studentsRepository,
                accountTypeId = accountTypeId
            ) as T
        }
        // Throws for any class that this factory cannot build.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
