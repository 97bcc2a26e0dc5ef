/*
 * Hands each student-ID edit to the view model without any parsing or checks.
 */
package com.garvalin.attendance.ui.students.addstudent

internal class StudentIdChangedHandler(private val viewModel: AddStudentViewModel) :
    (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onStudentIdChanged(value)
    }
}
