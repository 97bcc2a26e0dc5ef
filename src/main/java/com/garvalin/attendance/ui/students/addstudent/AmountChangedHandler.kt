/*
 * Passes every amount edit, as raw text, straight to the view model.
 */
package com.garvalin.attendance.ui.students.addstudent

internal class AmountChangedHandler(private val viewModel: AddStudentViewModel) :
    (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onAmountChanged(value)
    }
}
