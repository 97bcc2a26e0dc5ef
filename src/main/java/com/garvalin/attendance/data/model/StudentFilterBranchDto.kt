/*
 * Carries one branch entry, with the JSON "_id" key read into id.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Omitted arguments give empty strings and an active branch.
 */
data class StudentFilterBranchDto(
    @SerializedName("_id")
    val id: String = "",
    val name: String = "",
    val code: String = "",
    val isActive: Boolean = true,
)
