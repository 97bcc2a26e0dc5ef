/*
 * Adapts the fees view model's payment-link send into a no-argument callback.
 */
package com.garvalin.attendance.ui.main

import com.garvalin.attendance.ui.fees.FeesViewModel

class SendPaymentLinkAction(private val viewModel: FeesViewModel) : () -> Unit {
    override fun invoke() { viewModel.sendPaymentLink() }
}
