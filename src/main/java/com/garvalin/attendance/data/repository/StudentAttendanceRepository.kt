/*
 * Loads one student's attendance summary for a month and always returns a Kotlin Result instead of
 * throwing. Blank identifiers or a blank month fail at once, without any network call. Otherwise
 * the ApiService call runs and the response's success flag chooses between success and failure.
 * HTTP, I/O and other exceptions become short user-facing messages.
 */
package com.garvalin.attendance.data.repository

import com.garvalin.attendance.data.model.StudentAttendanceSummaryResponse
import com.garvalin.attendance.data.remote.ApiService
import java.io.IOException
import retrofit2.HttpException

class StudentAttendanceRepository(private val apiService: ApiService) {

    /**
     * The status, page and limit defaults are forwarded unchanged. Nothing here checks their
     * ranges.
     */
    suspend fun getStudentAttendanceSummary(
        accountTypeId: String,
        customerId: String,
        studentId: String,
        month: String,
        status: String = "all",
        page: Int = 1,
        limit: Int = 31
    ): Result<StudentAttendanceSummaryResponse> {
        // The checks run in this order and stop at the first blank value. For example, a blank
        // accountTypeId together with a blank month reports only the business account message.
        if (accountTypeId.isBlank()) {
            return Result.failure(Exception("Business account ID is missing."))
        }

        if (customerId.isBlank()) {
            return Result.failure(Exception("Student customer ID is missing."))
        }

        if (studentId.isBlank()) {
            return Result.failure(Exception("Student ID is missing."))
        }

        if (month.isBlank()) {
            return Result.failure(Exception("Attendance month is missing."))
        }

        return try {
            val response = apiService.getStudentAttendanceSummary(
                accountTypeId = accountTypeId,
                customerId = customerId,
                studentId = studentId,
                month = month,
                status = status,
                page = page,
                limit = limit
            )

            // A call that returns normally but has success false still yields failure. It uses the
            // server's message, or the fallback when that message is null.
            if (response.success) {
                Result.success(response)
            } else {
                Result.failure(
                    Exception(
                        response.message
                            ?: "Unable to load student attendance summary."
                    )
                )
            }
        } catch (e: HttpException) {
            // Only the listed codes get their own text. Any other code, such as 429 or 503, falls
            // to the generic message, and the original error body is dropped.
            val message = when (e.code()) {
                400 -> "Invalid attendance-summary request."
                401 -> "Session expired. Please log in again."
                403 -> "You do not have permission to view this summary."
                404 -> "Student or attendance data not found."
                422 -> "Invalid attendance parameters."
                500 -> "Server error while fetching attendance."
                else -> "Unable to load student attendance summary."
            }

            Result.failure(Exception(message))
        } catch (e: IOException) {
            Result.failure(
                Exception("Check your internet connection.")
            )
        } catch (e: Exception) {
            // This catch-all keeps the original message when there is one. It must stay last,
            // because catch clauses are tried in order and it would otherwise take the HTTP and
            // I/O cases.
            Result.failure(
                Exception(e.message ?: "An unexpected error occurred.")
            )
        }
    }
}
