/*
 * Adapts the fees view model's addFeeSchedule into a callback taking one string.
 */
package com.garvalin.attendance.ui.main

import com.garvalin.attendance.ui.fees.FeesViewModel

class AddFeeScheduleAction(private val viewModel: FeesViewModel) : (String) -> Unit {
    override fun invoke(p1: String) { viewModel.addFeeSchedule(p1) }
}
