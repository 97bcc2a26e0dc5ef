/*
 * Forwards each new registration-fee string, unchanged, to the view model as a plain function.
 */
package com.garvalin.attendance.ui.students.addstudent

internal class RegistrationFeeChangedHandler(private val viewModel: AddStudentViewModel) :
    (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onRegistrationFeeChanged(value)
    }
}
