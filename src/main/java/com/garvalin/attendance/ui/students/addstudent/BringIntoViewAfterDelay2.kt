/*
 * Has the same delayed bring-into-view behaviour as bringIntoViewAfterDelay, under a separate
 * name.
 */
package com.garvalin.attendance.ui.students.addstudent

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

// Waits briefly, then scrolls the requester's content into view.
suspend fun bringIntoViewAfterDelay2(requester: BringIntoViewRequester) {
    // A coroutine cancelled here stops, so no scroll request follows.
    delay(350)
    requester.bringIntoView()
}
