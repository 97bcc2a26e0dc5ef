/*
 * Adapts the overview view model's retry into a no-argument callback.
 */
package com.garvalin.attendance.ui.main

import com.garvalin.attendance.ui.overview.OverviewViewModel

class OverviewRetryAction(private val viewModel: OverviewViewModel) : () -> Unit {
    override fun invoke() { viewModel.retry() }
}
