/*
 * Names an image file, its content type and a folder, all required, to ask for a presigned URL.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class PresignedImageRequest(
    @SerializedName("fileName") val fileName: String,
    @SerializedName("contentType") val contentType: String,
    @SerializedName("folder") val folder: String,
)
