/*
 * Builds AddStudentViewModel from a repository, user id, account type id and an optional student,
 * passing them through its constructor.
 */
package com.garvalin.attendance.ui.students.addstudent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.repository.StudentsRepository

class AddStudentViewModelFactory(
    private val studentsRepository: StudentsRepository,
    private val userId: String,
    private val accountTypeId: String,
    private val editingStudent: StudentDto? = null
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also matches when the requested class is a supertype of AddStudentViewModel.
        if (modelClass.isAssignableFrom(AddStudentViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return AddStudentViewModel(studentsRepository, userId, accountTypeId, editingStudent) as T
        }
        // Any other requested class fails immediately instead of getting a wrongly typed instance.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
