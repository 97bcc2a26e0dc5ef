/*
 * Adapts the fees view model's openPayment into a callback taking one fee row.
 */
package com.garvalin.attendance.ui.main

import com.garvalin.attendance.data.model.StudentFee
import com.garvalin.attendance.ui.fees.FeesViewModel

class OpenPaymentAction(private val viewModel: FeesViewModel) : (StudentFee) -> Unit {
    override fun invoke(p1: StudentFee) { viewModel.openPayment(p1) }
}
