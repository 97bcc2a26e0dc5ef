/*
 * Suspends the caller while the given sheet state runs show.
 */
package com.garvalin.attendance.ui.studentdetails

import androidx.compose.material3.SheetState

private suspend fun showPaymentSheet(paymentSheetState: SheetState) {
    paymentSheetState.show()
}
