/*
 * Relays each edited name string, untouched, to the view model as a function.
 */
package com.garvalin.attendance.ui.students.addstudent

internal class NameChangedHandler(private val viewModel: AddStudentViewModel) :
    (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onNameChanged(value)
    }
}
