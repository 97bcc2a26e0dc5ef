/*
 * Payment purposes the form offers, each carrying its display label.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

enum class RecordPaymentType(val label: String) {
    COLLECT_FEE("Collect Fee"),
    OTHER("Other")
}
