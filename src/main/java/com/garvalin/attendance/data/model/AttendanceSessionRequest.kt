/*
 * Gson request body for one session, giving its key, name and start and end times as required
 * strings.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class AttendanceSessionRequest(
    @SerializedName("key") val key: String,
    @SerializedName("name") val name: String,
    @SerializedName("startTime") val startTime: String,
    @SerializedName("endTime") val endTime: String,
)
