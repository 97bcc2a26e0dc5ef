/*
 * Holds the create-student reply; every field has a default, so missing keys read as false or
 * null.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class CreateStudentResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("studentData")
    val studentData: CreatedStudentData? = null
)
