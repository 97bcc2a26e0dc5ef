/*
 * Defers a bring-into-view request inside the caller's coroutine.
 */
package com.garvalin.attendance.ui.students.addstudent

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

// Waits briefly, then scrolls the requester's content into view.
@OptIn(ExperimentalFoundationApi::class)
suspend fun bringIntoViewAfterDelay(requester: BringIntoViewRequester) {
    // If the calling coroutine is cancelled during this 350 ms wait, bringIntoView never runs.
    delay(350)
    requester.bringIntoView()
}
