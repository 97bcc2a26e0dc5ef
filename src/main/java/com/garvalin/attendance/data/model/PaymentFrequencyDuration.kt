/*
 * Wraps one optional duration count, which is null when none is given.
 */
package com.garvalin.attendance.data.model

data class PaymentFrequencyDuration(val duration: Int? = null)
