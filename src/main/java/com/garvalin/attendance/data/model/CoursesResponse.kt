/*
 * Wraps a course list response whose list may arrive under "courses" or "data", along with counts,
 * status and pagination.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class CoursesResponse(
    @SerializedName("courses")
    val courses: List<CourseDto> = emptyList(),
    @SerializedName("data")
    val data: List<CourseDto> = emptyList(),
    @SerializedName("total")
    val total: Int = 0,
    @SerializedName("size")
    val size: Int = 0,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("success")
    val success: Boolean = true,
    @SerializedName("pagination")
    val pagination: CoursePaginationDto? = null,
) {
    /**
     * Returns courses unless it is empty, otherwise data; when both are filled, data is ignored.
     */
    fun courseList(): List<CourseDto> = courses.ifEmpty { data }
}
