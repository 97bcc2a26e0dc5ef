/*
 * Adapts the overview view model's refresh into a no-argument callback.
 */
package com.garvalin.attendance.ui.main

import com.garvalin.attendance.ui.overview.OverviewViewModel

class OverviewRefreshAction(private val viewModel: OverviewViewModel) : () -> Unit {
    override fun invoke() { viewModel.refresh() }
}
