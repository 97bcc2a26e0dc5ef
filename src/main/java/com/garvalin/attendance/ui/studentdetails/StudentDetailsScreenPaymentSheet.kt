/*
 * Suspends the caller while the given sheet state runs show.
 */
package com.garvalin.attendance.ui.studentdetails

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun showPaymentSheet(paymentSheetState: SheetState) {
    paymentSheetState.show()
}
