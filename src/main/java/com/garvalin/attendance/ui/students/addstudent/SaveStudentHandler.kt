/*
 * Serves as a no-argument callback that starts the view model's student save when invoked.
 */
package com.garvalin.attendance.ui.students.addstudent

internal class SaveStudentHandler(private val viewModel: AddStudentViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.saveStudent()
    }
}
