/*
 * Reply with a signed URL, a public URL and a message, each of which may be missing from the JSON.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class PresignedImageResponse(
    @SerializedName("message") val message: String? = null,
    @SerializedName("signedUrl") val signedUrl: String? = null,
    @SerializedName("publicUrl") val publicUrl: String? = null,
)
