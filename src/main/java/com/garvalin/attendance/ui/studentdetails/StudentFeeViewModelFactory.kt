/*
 * Builds StudentFeeViewModel from the repository, account type id and student it holds, because
 * that constructor needs arguments a default factory cannot supply.
 */
package com.garvalin.attendance.ui.studentdetails

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.repository.FeesRepository

class StudentFeeViewModelFactory(
    private val feesRepository: FeesRepository,
    private val accountTypeId: String,
    private val student: StudentDto,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class is refused with an exception instead of an unchecked wrong
        // cast.
        if (modelClass.isAssignableFrom(StudentFeeViewModel::class.java)) {
            return StudentFeeViewModel(feesRepository, accountTypeId, student) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
