/*
 * Enumerates two payment channels, each carrying a label string.
 */
package com.garvalin.attendance.ui.studentdetails

enum class RecordPaymentChannel(val label: String) {
    OFFLINE("Offline"),
    ONLINE("Online")
}
