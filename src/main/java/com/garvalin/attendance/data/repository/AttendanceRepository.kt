/*
 * Wraps the attendance endpoints of ApiService so callers always get a Result rather than a thrown
 * exception or raw response. Each public method checks its required fields locally, calls one
 * endpoint, and turns a false success flag, an HTTP error status, an IOException or any other
 * exception into a failure carrying a user-facing message. Check-in and check-out share
 * performAction, which picks the endpoint from a flag and unwraps the returned row. No state is
 * kept between calls apart from the injected service.
 */
package com.garvalin.attendance.data.repository

import com.garvalin.attendance.data.model.AttendanceMonitorResponse
import com.garvalin.attendance.data.model.AttendanceRowDto
import com.garvalin.attendance.data.model.CheckInAttendanceRequest
import com.garvalin.attendance.data.model.CheckOutAttendanceRequest
import com.garvalin.attendance.data.model.StudentAttendanceSummaryResponse
import com.garvalin.attendance.data.remote.ApiService
import java.io.IOException
import retrofit2.HttpException

class AttendanceRepository(
    private val apiService: ApiService
) {
    suspend fun getAttendance(
        accountTypeId: String,
        date: String,
        page: Int = 1,
        limit: Int = 10,
        search: String = ""
    ): Result<AttendanceMonitorResponse> {
        return try {
            // Arguments are positional. The last two are fixed as "all" and an empty string, so
            // callers of getAttendance cannot change them.
            val response = apiService.getAttendanceMonitor(
                accountTypeId,
                date,
                page,
                limit,
                search,
                "all",
                ""
            )

            // A reply with success false becomes a failure even though the HTTP call succeeded.
            // The server's message is used when it is non-null; otherwise the default text is
            // used.
            if (response.success) {
                Result.success(response)
            } else {
                Result.failure(Exception(response.message ?: "Unable to load attendance."))
            }
        } catch (httpException: HttpException) {
            // Only the listed status codes get specific text. Any other status, for example 502,
            // falls to the generic message, and the error body is never read.
            val message = when (httpException.code()) {
                401 -> "Session expired. Please log in again."
                403 -> "You do not have attendance permission."
                404 -> "Attendance service was not found."
                500 -> "Attendance server error."
                else -> "Unable to load attendance."
            }
            Result.failure(Exception(message))
        } catch (_: IOException) {
            Result.failure(Exception("Check your internet connection."))
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Unexpected attendance error."))
        }
    }

    suspend fun getStudentAttendanceSummary(
        accountTypeId: String,
        customerId: String,
        studentId: String,
        month: String,
        status: String = "all",
        page: Int = 1,
        limit: Int = 31
    ): Result<StudentAttendanceSummaryResponse> {
        // The checks run in order, so only the first blank field is reported. For example, a blank
        // customerId together with a blank month yields "Student customer ID is missing." isBlank
        // also treats whitespace-only values as missing, and no network call is made on any of
        // these failures.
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
                accountTypeId,
                customerId,
                studentId,
                month,
                status,
                page,
                limit
            )

            if (response.success) {
                Result.success(response)
            } else {
                Result.failure(
                    Exception(response.message ?: "Unable to load student attendance.")
                )
            }
        } catch (httpException: HttpException) {
            val message = when (httpException.code()) {
                400 -> "Invalid attendance-summary request."
                401 -> "Session expired. Please log in again."
                403 -> "You do not have permission to view attendance."
                404 -> "Attendance history was not found."
                422 -> "Invalid student attendance parameters."
                500 -> "Attendance server error."
                else -> "Unable to load student attendance."
            }
            Result.failure(Exception(message))
        } catch (_: IOException) {
            Result.failure(Exception("Check your internet connection."))
        } catch (e: Exception) {
            Result.failure(
                Exception(e.message ?: "Unexpected student attendance error.")
            )
        }
    }

    suspend fun checkIn(
        accountTypeId: String,
        studentId: String,
        date: String,
        branchId: String = ""
    ): Result<AttendanceRowDto> {
        // Only studentId is checked here. A blank accountTypeId or date is sent to the server
        // unchanged, and branchId defaults to an empty string.
        if (studentId.isBlank()) {
            return Result.failure(Exception("Student ID is missing."))
        }

        // Exactly one request is built, and it matches isCheckOut, so the null guards in
        // performAction are never reached from this call or from checkOut.
        return performAction(
            isCheckOut = false,
            checkInRequest = CheckInAttendanceRequest(
                accountTypeId,
                studentId,
                date,
                branchId
            ),
            checkOutRequest = null
        )
    }

    suspend fun checkOut(
        accountTypeId: String,
        studentId: String,
        date: String
    ): Result<AttendanceRowDto> {
        if (studentId.isBlank()) {
            return Result.failure(Exception("Student ID is missing."))
        }

        return performAction(
            isCheckOut = true,
            checkInRequest = null,
            checkOutRequest = CheckOutAttendanceRequest(
                accountTypeId,
                studentId,
                date
            )
        )
    }

    /**
     * Chooses the endpoint from isCheckOut and ignores the other request. If the chosen request is
     * null, the IllegalArgumentException is caught by the final catch and returned as a failure
     * with its message.
     */
    private suspend fun performAction(
        isCheckOut: Boolean,
        checkInRequest: CheckInAttendanceRequest?,
        checkOutRequest: CheckOutAttendanceRequest?
    ): Result<AttendanceRowDto> {
        return try {
            val response = if (isCheckOut) {
                apiService.checkOutAttendance(
                    checkOutRequest ?: throw IllegalArgumentException("Checkout request is missing.")
                )
            } else {
                apiService.checkInAttendance(
                    checkInRequest ?: throw IllegalArgumentException("Check-in request is missing.")
                )
            }

            // A call counts as success only if the success flag is true and attendanceEvent.row is
            // present. A successful reply with no event or no row still becomes a failure.
            val row = response.attendanceEvent?.row
            if (response.success && row != null) {
                Result.success(row)
            } else {
                Result.failure(Exception(response.message ?: "Attendance action failed."))
            }
        } catch (httpException: HttpException) {
            val message = when (httpException.code()) {
                400 -> "Invalid attendance request."
                401 -> "Session expired. Please log in again."
                403 -> "You do not have permission to record attendance."
                404 -> "Attendance service was not found."
                // 409 gives a repeated check-in or check-out its own message instead of the
                // generic one.
                409 -> "Attendance was already recorded."
                500 -> "Attendance server error."
                else -> "Attendance action failed."
            }
            Result.failure(Exception(message))
        } catch (_: IOException) {
            Result.failure(Exception("Check your internet connection."))
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Attendance action failed."))
        }
    }
}
