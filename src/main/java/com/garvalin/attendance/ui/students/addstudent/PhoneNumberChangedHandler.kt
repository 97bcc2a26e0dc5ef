/*
 * Forwards every phone-number edit as raw text to the view model's update method.
 */
package com.garvalin.attendance.ui.students.addstudent

internal class PhoneNumberChangedHandler(private val viewModel: AddStudentViewModel) :
    (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onPhoneNumberChanged(value)
    }
}
