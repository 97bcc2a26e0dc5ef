/*
 * Wraps the StudentFee read from the paymentRow key, null when that key is missing.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class AddPaymentScheduleData(
    @SerializedName("paymentRow") val paymentRow: StudentFee? = null
)
