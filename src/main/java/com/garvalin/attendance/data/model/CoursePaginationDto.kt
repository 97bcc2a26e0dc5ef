/*
 * Paging metadata for course lists; keys missing from the JSON fall back to page 1 of 1, limit
 * 200.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class CoursePaginationDto(
    @SerializedName("page") val page: Int = 1,
    @SerializedName("limit") val limit: Int = 200,
    @SerializedName("totalRecords") val totalRecords: Int = 0,
    @SerializedName("totalPages") val totalPages: Int = 1,
)
