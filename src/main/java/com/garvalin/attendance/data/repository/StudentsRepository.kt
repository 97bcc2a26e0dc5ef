/*
 * Wraps the remote student, course and subscription endpoints so that most callers get a Kotlin
 * Result instead of exceptions. The Result methods share one path: call ApiService, treat a
 * response that reports failure as a Result failure carrying the server message or a fixed
 * fallback, and map thrown exceptions by type. For HTTP errors the trimmed error body from
 * readServerError wins, and a status-code table for the matching area is the fallback. Network
 * IOExceptions become a connection message, and anything else keeps its own message. The two
 * image-upload calls pass results and exceptions straight through, and the only shared state is
 * one Gson instance used for debug logging.
 */
package com.garvalin.attendance.data.repository

import android.util.Log
import com.garvalin.attendance.data.model.CourseDto
import com.garvalin.attendance.data.model.CreateStudentRequest
import com.garvalin.attendance.data.model.CreateStudentResponse
import com.garvalin.attendance.data.model.CreateSubscriptionRequest
import com.garvalin.attendance.data.model.CreateSubscriptionResponse
import com.garvalin.attendance.data.model.PresignedImageRequest
import com.garvalin.attendance.data.model.PresignedImageResponse
import com.garvalin.attendance.data.model.RecordSubscriptionPaymentRequest
import com.garvalin.attendance.data.model.RecordSubscriptionPaymentResponse
import com.garvalin.attendance.data.model.StudentFilterOptionsResponse
import com.garvalin.attendance.data.model.StudentSubscriptionDetailsResponse
import com.garvalin.attendance.data.model.StudentsResponse
import com.garvalin.attendance.data.remote.ApiService
import com.garvalin.attendance.data.remote.PresignedUploadService
import com.google.gson.Gson
import okhttp3.RequestBody
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

/**
 * Holds no cache or session state, so each call is independent and calls may be made in any order;
 * both services are supplied by the caller.
 */
class StudentsRepository(
    private val apiService: ApiService,
    private val presignedUploadService: PresignedUploadService
) {

    /**
     * Used only to turn requests and responses into JSON text for Log.d; nothing is parsed with it
     * here.
     */
    private val gson = Gson()

    /**
     * Has no try/catch, so HTTP and network exceptions reach the caller unchanged, unlike the
     * Result-returning methods.
     */
    suspend fun createPresignedImageUrl(
        request: PresignedImageRequest
    ): PresignedImageResponse {
        return apiService.createPresignedImageUrl(request)
    }
    /**
     * runCatching keeps whatever was thrown, HttpException included, as the failure cause, so
     * there is no error-body reading or status-code mapping here.
     */
    suspend fun getStudentFilterOptions(
        accountTypeId: String,
        courseId: String = ""
    ): Result<StudentFilterOptionsResponse> {
        return runCatching {
            val response = apiService.getStudentFilterOptions(
                accountTypeId = accountTypeId,
                courseId = courseId
            )

            // Throwing inside runCatching turns a reply that reports failure into a Result failure
            // holding this IllegalStateException.
            if (!response.success) {
                throw IllegalStateException(response.message ?: "Unable to load filter options")
            }

            response
        }
    }

    /**
     * Returns Retrofit's raw Response, so a non-2xx upload does not throw and the caller must
     * check it; exceptions such as IOException still propagate.
     */
    suspend fun uploadImageToPresignedUrl(
        signedUrl: String,
        body: RequestBody
    ): Response<Unit> {
        return presignedUploadService.uploadImage(
            signedUrl = signedUrl,
            body = body
        )
    }

    /**
     * Every filter is passed to the service unchanged, so "all" and empty strings reach the API as
     * given; the defaults ask for page 1 with 10 rows.
     */
    suspend fun getStudents(
        accountTypeId: String,
        page: Int = 1,
        limit: Int = 10,
        search: String = "",
        status: String = "all",
        courseStatus: String = "all",
        biometricSyncStatus: String = "all",
        courseId: String = "",
        branchId: String = "",
        division: String = "",
        gender: String = "",
        admissionDateFrom: String = "",
        admissionDateTo: String = "",
        feeStatus: String = "",
        attendanceStatus: String = "",
    ): Result<StudentsResponse> {
        return try {
            val response = apiService.getStudents(
                accountTypeId = accountTypeId,
                page = page,
                limit = limit,
                search = search,
                status = status,
                courseStatus = courseStatus,
                biometricSyncStatus = biometricSyncStatus,
                courseId = courseId,
                branchId = branchId,
                division = division,
                gender = gender,
                admissionDateFrom = admissionDateFrom,
                admissionDateTo = admissionDateTo,
                feeStatus = feeStatus,
                attendanceStatus = attendanceStatus
            )

            // A reply can arrive over HTTP 2xx and still report failure; its own message is used,
            // or the fixed text when it has none.
            if (response.success) {
                Result.success(response)
            } else {
                Result.failure(
                    Exception(
                        response.message ?: "Unable to load students."
                    )
                )
            }
        } catch (exception: HttpException) {
            // The error body takes priority over the code table: a 409 whose body is "duplicate"
            // yields "duplicate", while a 409 with an empty body yields the duplicate-student text
            // from getStudentErrorMessage.
            val serverMessage = readServerError(exception)

            Log.e(
                "StudentsRepository",
                "GET students HTTP ${exception.code()} body=$serverMessage",
                exception
            )

            Result.failure(
                Exception(
                    serverMessage
                        ?: getStudentErrorMessage(
                            code = exception.code(),
                            defaultMessage = "Unable to load students."
                        )
                )
            )
        } catch (exception: IOException) {
            // This clause sits after HttpException and before the generic catch, because the
            // generic clause would otherwise take network failures as well; the cause's own text
            // is replaced by a fixed hint.
            Log.e(
                "StudentsRepository",
                "Network error while loading students.",
                exception
            )

            Result.failure(
                Exception(
                    "Check your internet connection."
                )
            )
        } catch (exception: Exception) {
            // Catches anything else, such as a failure while converting the reply, and keeps its
            // message when there is one.
            Log.e(
                "StudentsRepository",
                "Unexpected error while loading students.",
                exception
            )

            Result.failure(
                Exception(
                    exception.message ?: "Unexpected error."
                )
            )
        }
    }

    /**
     * By default asks for up to 200 courses on page 1 with status "all".
     */
    suspend fun getCourses(
        page: Int = 1,
        limit: Int = 200,
        search: String = "",
        status: String = "all"
    ): Result<List<CourseDto>> {
        return try {
            val response = apiService.getCourses(
                page = page,
                limit = limit,
                search = search,
                status = status
            )

            // The whole reply is logged before its success flag is checked, so replies that report
            // failure are logged too.
            Log.d(
                "GetCoursesResponse",
                gson.toJson(response)
            )

            if (response.success) {
                // Callers receive only the list built by courseList(), not the response object.
                Result.success(response.courseList())
            } else {
                Result.failure(
                    Exception(
                        response.message ?: "Unable to load courses."
                    )
                )
            }
        } catch (exception: HttpException) {

            val serverMessage = readServerError(exception)

            Log.e(
                "GetCoursesApi",
                """
                HTTP Code: ${exception.code()}
                Response: $serverMessage
                """.trimIndent(),
                exception
            )

            // getCourseErrorMessage puts the code into its fallback: a 502 with a blank body
            // becomes "Unable to load courses. Error 502."
            Result.failure(
                Exception(
                    serverMessage
                        ?: getCourseErrorMessage(
                            code = exception.code()
                        )
                )
            )

        } catch (exception: IOException) {

            Log.e(
                "GetCoursesApi",
                "Network error while loading courses.",
                exception
            )

            Result.failure(
                Exception("Check your internet connection.")
            )

        } catch (exception: Exception) {

            Log.e(
                "GetCoursesApi",
                "Unexpected error while loading courses.",
                exception
            )

            Result.failure(
                Exception(
                    exception.message ?: "Unable to load courses."
                )
            )
        }
    }

    suspend fun createStudent(
        request: CreateStudentRequest
    ): Result<CreateStudentResponse> {
        return try {
            // The request is serialized and logged before the call, so the log shows what was sent
            // even if the call then throws.
            val requestJson = gson.toJson(request)

            Log.d(
                "CreateStudentJson",
                requestJson
            )

            val response = apiService.createStudent(request)

            Log.d(
                "CreateStudentResponse",
                gson.toJson(response)
            )

            // Success needs both the flag and studentData; a true flag with null studentData still
            // fails, with the server message or "Unable to add student."
            if (
                response.success &&
                response.studentData != null
            ) {
                Result.success(response)
            } else {
                Result.failure(
                    Exception(
                        response.message
                            ?: "Unable to add student."
                    )
                )
            }
        } catch (exception: HttpException) {
            val serverMessage =
                readServerError(exception)

            Log.e(
                "CreateStudentApi",
                """
                HTTP Code: ${exception.code()}
                Response: $serverMessage
                """.trimIndent(),
                exception
            )

            // The same "Unable to add student." text is the fallback for status codes the table
            // does not list, such as 503.
            Result.failure(
                Exception(
                    serverMessage
                        ?: getStudentErrorMessage(
                            code = exception.code(),
                            defaultMessage =
                                "Unable to add student."
                        )
                )
            )
        } catch (exception: IOException) {
            Log.e(
                "CreateStudentApi",
                "Network error while adding student.",
                exception
            )

            Result.failure(
                Exception(
                    "Check your internet connection."
                )
            )
        } catch (exception: Exception) {

            Log.e(
                "CreateStudentApi",
                "Unexpected error while adding student.",
                exception
            )

            Result.failure(
                Exception(
                    exception.message
                        ?: "Unexpected error while adding student."
                )
            )
        }
    }
    /**
     * Uses the same request and response types as createStudent, but checks only the success flag
     * and has a single catch. An HTTP error therefore gives Retrofit's status-line message, such
     * as "HTTP 404 ...", instead of the error body or the code table, and nothing is logged.
     */
    suspend fun updateStudent(
        studentId: String,
        request: CreateStudentRequest
    ): Result<CreateStudentResponse> {
        return try {
            val response = apiService.updateStudent(
                studentId,
                request
            )

            if (response.success) {
                Result.success(response)
            } else {
                Result.failure(
                    Exception(response.message ?: "Unable to update student.")
                )
            }
        } catch (exception: Exception) {
            Result.failure(
                Exception(
                    exception.message ?: "Unable to update student."
                )
            )
        }
    }

    suspend fun createSubscription(
        request: CreateSubscriptionRequest
    ): Result<CreateSubscriptionResponse> {
        return try {
            val requestJson = gson.toJson(request)

            Log.d(
                "CreateSubscriptionJson",
                requestJson
            )

            val response =
                apiService.createSubscription(request)

            Log.d(
                "CreateSubscriptionResponse",
                gson.toJson(response)
            )

            // Only the success flag is checked here; no field of the response is required.
            if (response.success) {
                Result.success(response)
            } else {
                Result.failure(
                    Exception(
                        response.message
                            ?: "Unable to create subscription."
                    )
                )
            }
        } catch (exception: HttpException) {

            val serverMessage =
                readServerError(exception)

            Log.e(
                "CreateSubscriptionApi",
                """
                HTTP Code: ${exception.code()}
                Response: $serverMessage
                """.trimIndent(),
                exception
            )

            // A 409 with an empty body becomes "A subscription already exists for this student.";
            // codes that are not listed produce text that includes the number.
            Result.failure(
                Exception(
                    serverMessage
                        ?: getSubscriptionErrorMessage(
                            code = exception.code()
                        )
                )
            )
        } catch (exception: IOException) {

            Log.e(
                "CreateSubscriptionApi",
                "Network error while creating subscription.",
                exception
            )

            Result.failure(
                Exception(
                    "Check your internet connection."
                )
            )
        } catch (exception: Exception) {

            Log.e(
                "CreateSubscriptionApi",
                "Unexpected error while creating subscription.",
                exception
            )

            Result.failure(
                Exception(
                    exception.message
                        ?: "Unable to create subscription."
                )
            )
        }
    }

    /**
     * Success is judged by a non-null subscription in the reply, not by a success flag.
     */
    suspend fun getSubscriptionDetails(
        accountTypeId: String,
        subscriptionId: String
    ): Result<StudentSubscriptionDetailsResponse> {
        return try {
            val response = apiService.getSubscriptionDetails(
                accountTypeId = accountTypeId,
                subscriptionId = subscriptionId
            )
            Log.d("SubscriptionDetails", gson.toJson(response))
            if (response.subscription != null) {
                Result.success(response)
            } else {
                Result.failure(Exception("Subscription details not found."))
            }
        } catch (e: HttpException) {
            val serverMessage = readServerError(e)
            Log.e("SubscriptionDetailsApi", "HTTP ${e.code()}: $serverMessage", e)
            // There is no code table for this call, so an empty error body always gives the same
            // fixed text whatever the status.
            Result.failure(Exception(serverMessage ?: "Unable to load subscription details."))
        } catch (e: IOException) {
            // Network failures here are turned into the connection message without being logged.
            Result.failure(Exception("Check your internet connection."))
        } catch (e: Exception) {
            Log.e("SubscriptionDetailsApi", "Unexpected error", e)
            Result.failure(Exception(e.message ?: "Unable to load subscription details."))
        }
    }

    suspend fun recordSubscriptionPayment(
        request: RecordSubscriptionPaymentRequest
    ): Result<RecordSubscriptionPaymentResponse> {
        return try {
            // Request and reply are both logged as JSON around the call, in the same way as
            // createSubscription.
            Log.d("RecordPaymentRequest", gson.toJson(request))
            val response = apiService.recordSubscriptionPayment(request)
            Log.d("RecordPaymentResponse", gson.toJson(response))
            if (response.success) {
                Result.success(response)
            } else {
                Result.failure(Exception(response.message ?: "Payment recording failed."))
            }
        } catch (e: HttpException) {
            val serverMessage = readServerError(e)
            Log.e("RecordPaymentApi", "HTTP ${e.code()}: $serverMessage", e)
            // As with subscription details, there is no status-code mapping: the error body or one
            // fixed text.
            Result.failure(Exception(serverMessage ?: "Unable to record payment."))
        } catch (e: IOException) {
            Result.failure(Exception("Check your internet connection."))
        } catch (e: Exception) {
            Log.e("RecordPaymentApi", "Unexpected error", e)
            Result.failure(Exception(e.message ?: "Unable to record payment."))
        }
    }

    // Trimmed error body of the HTTP response, or null when missing, blank or unreadable.
    private fun readServerError(
        exception: HttpException
    ): String? {
        // Each catch calls this once and reuses the result for both the log line and the failure
        // message. runCatching turns any failure while reading the body into null. orEmpty plus
        // ifBlank turns a missing body and a whitespace-only body such as "  \n" into null alike,
        // which lets the callers' elvis fall back to the code tables.
        return runCatching {
            exception.response()
                ?.errorBody()
                ?.string()
                ?.trim()
                .orEmpty()
                .ifBlank { null }
        }.getOrNull()
    }

    /**
     * Shared by getStudents and createStudent, so a failed load can also show texts written for
     * saving, such as the 400 message. A 401 gives the session-expired text, and an unlisted code
     * such as 418 returns the caller's defaultMessage.
     */
    private fun getStudentErrorMessage(
        code: Int,
        defaultMessage: String
    ): String {
        return when (code) {
            400 ->
                "Please check the entered student details."

            401 ->
                "Session expired. Please login again."

            403 ->
                "Permission denied."

            404 ->
                "Student service not found."

            409 ->
                "A student with this ID or phone number already exists."

            422 ->
                "Some student details are invalid."

            500 ->
                "Server error while processing the student."

            else ->
                defaultMessage
        }
    }

    /**
     * Unlike the student table, this has no caller-supplied default: unlisted codes produce a
     * message that contains the numeric code.
     */
    private fun getCourseErrorMessage(
        code: Int
    ): String {
        return when (code) {

            400 ->
                "Unable to load courses."

            401 ->
                "Session expired. Please login again."

            403 ->
                "You do not have permission to view courses."

            404 ->
                "Course service not found."

            500 ->
                "Server error while loading courses."

            else ->
                "Unable to load courses. Error $code."
        }
    }

    /**
     * Used only by createSubscription. The 409 and 422 branches cover conflicts and validation,
     * and the else branch puts the code into the message, for example "Unable to create
     * subscription. Error 503."
     */
    private fun getSubscriptionErrorMessage(
        code: Int
    ): String {
        return when (code) {

            400 ->
                "Invalid subscription details."

            401 ->
                "Session expired. Please login again."

            403 ->
                "You do not have permission to create subscriptions."

            404 ->
                "Subscription service not found."

            409 ->
                "A subscription already exists for this student."

            422 ->
                "Some subscription details are invalid."

            500 ->
                "Server error while creating subscription."

            else ->
                "Unable to create subscription. Error $code."
        }
    }
}
