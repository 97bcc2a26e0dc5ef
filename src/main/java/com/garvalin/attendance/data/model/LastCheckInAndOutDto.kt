package com.garvalin.attendance.data.model

/** Last check-in, check-out and event timestamps. */
data class LastCheckInAndOutDto(
    val lastCheckInAt: String? = null,
    val lastCheckOutAt: String? = null,
    val lastEventAt: String? = null
)
