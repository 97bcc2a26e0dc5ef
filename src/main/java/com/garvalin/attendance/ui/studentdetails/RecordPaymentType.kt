/*
 * Enumerates two payment types, each paired with a label string.
 */
package com.garvalin.attendance.ui.studentdetails

enum class RecordPaymentType(val label: String) {
    COLLECT_FEE("Collect Fee"),
    OTHER("Other")
}
