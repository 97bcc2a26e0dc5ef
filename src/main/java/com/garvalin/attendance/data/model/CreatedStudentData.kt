/*
 * Holds the student that create_student returns under studentData: its "_id" and the customer it
 * is linked to, which the subscription step needs. Missing keys leave an empty id and a null
 * customer id.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class CreatedStudentData(
    @SerializedName("_id")
    val id: String = "",
    @SerializedName("linkedCustomerId")
    val linkedCustomerId: String? = null
)
