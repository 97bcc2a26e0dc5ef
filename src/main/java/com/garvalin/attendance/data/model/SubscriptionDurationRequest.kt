/*
 * Wraps one required integer under the JSON key "duration" for Gson serialization.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class SubscriptionDurationRequest(
    @SerializedName("duration") val duration: Int
)
