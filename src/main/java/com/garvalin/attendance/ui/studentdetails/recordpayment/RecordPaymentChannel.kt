/*
 * Two ways a payment can be recorded, each with a display label.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

enum class RecordPaymentChannel(val label: String) {
    OFFLINE("Offline"),
    ONLINE("Online")
}
