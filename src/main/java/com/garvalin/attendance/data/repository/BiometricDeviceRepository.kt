/*
 * Loads biometric device setups and queues student add or remove jobs on a device through
 * ApiService, turning every outcome into a Kotlin Result instead of letting exceptions escape. The
 * add and remove methods differ only in the action string they pass to the shared queueStudentSync
 * helper, which checks the inputs before any network call. HTTP failures from both paths go
 * through getDeviceErrorMessage, so callers only ever see a user-facing message inside the
 * failure.
 */
package com.garvalin.attendance.data.repository

import com.garvalin.attendance.data.model.BiometricSyncAction
import com.garvalin.attendance.data.model.DeviceSetupsResponse
import com.garvalin.attendance.data.model.QueueStudentSyncRequest
import com.garvalin.attendance.data.model.QueueStudentSyncResponse
import com.garvalin.attendance.data.remote.ApiService
import java.io.IOException
import retrofit2.HttpException

class BiometricDeviceRepository(
    private val apiService: ApiService
) {

    /**
     * The response's success flag decides the Result, so a body returned with success false
     * becomes a failure carrying the server message, or a default if that message is null.
     */
    suspend fun getDevices(accountTypeId: String): Result<DeviceSetupsResponse> {
        return try {
            val response = apiService.getBiometricDeviceSetups(accountTypeId)

            if (response.success) {
                Result.success(response)
            } else {
                Result.failure(
                    Exception(response.message ?: "Unable to load biometric devices.")
                )
            }
        } catch (e: HttpException) {
            // Known status codes replace the default text here, so a 409 while listing devices
            // still reads "already queued".
            Result.failure(
                Exception(getDeviceErrorMessage(e.code(), "Unable to load biometric devices."))
            )
        } catch (e: IOException) {
            // Any IOException, such as a dropped connection, is reported as a connectivity problem
            // whatever its own message says.
            Result.failure(
                Exception("Check your internet connection.")
            )
        } catch (e: Exception) {
            // This catch comes last because the first matching catch wins; HttpException and
            // IOException are handled above, and anything else falls through to here.
            Result.failure(
                Exception(e.message ?: "Unexpected device error.")
            )
        }
    }

    suspend fun addStudentToDevice(
        accountTypeId: String,
        setupId: String,
        studentId: String
    ): Result<QueueStudentSyncResponse> {
        // "create_or_update" is sent for adding, so the same call also refreshes a student already
        // on the device.
        return queueStudentSync(
            accountTypeId = accountTypeId,
            setupId = setupId,
            studentId = studentId,
            action = BiometricSyncAction.ADD_OR_UPDATE
        )
    }

    suspend fun removeStudentFromDevice(
        accountTypeId: String,
        setupId: String,
        studentId: String
    ): Result<QueueStudentSyncResponse> {
        return queueStudentSync(
            accountTypeId = accountTypeId,
            setupId = setupId,
            studentId = studentId,
            action = BiometricSyncAction.REMOVE
        )
    }

    /**
     * A single student is wrapped in a one-element list for the request, and the action string is
     * forwarded as given.
     */
    private suspend fun queueStudentSync(
        accountTypeId: String,
        setupId: String,
        studentId: String,
        action: String
    ): Result<QueueStudentSyncResponse> {
        // Checks run in a fixed order and the first blank field wins, so with both accountTypeId
        // and setupId blank the caller sees the account message.
        if (accountTypeId.isBlank()) {
            return Result.failure(Exception("Business account information is missing."))
        }

        if (setupId.isBlank()) {
            return Result.failure(Exception("Select a biometric device."))
        }

        if (studentId.isBlank()) {
            return Result.failure(Exception("Student information is missing."))
        }

        return try {
            val response = apiService.queueStudentDeviceSync(
                QueueStudentSyncRequest(
                    accountTypeId,
                    setupId,
                    listOf(studentId),
                    action
                )
            )

            if (response.success) {
                Result.success(response)
            } else {
                Result.failure(
                    Exception(response.message ?: "Unable to queue biometric synchronization.")
                )
            }
        } catch (e: HttpException) {
            Result.failure(
                Exception(getDeviceErrorMessage(e.code(), "Unable to synchronize the student."))
            )
        } catch (e: IOException) {
            Result.failure(
                Exception("Check your internet connection.")
            )
        } catch (e: Exception) {
            Result.failure(
                Exception(e.message ?: "Unexpected synchronization error.")
            )
        }
    }

    /**
     * Unlisted codes fall back to the caller's text, so 502 gives "Unable to synchronize the
     * student." when queueing.
     */
    private fun getDeviceErrorMessage(code: Int, defaultMessage: String): String {
        return when (code) {
            400 -> "Please check the device and student details."
            401 -> "Session expired. Please log in again."
            403 -> "You do not have biometric-device permission."
            404 -> "Biometric device service was not found."
            409 -> "This synchronization request is already queued."
            422 -> "Some synchronization details are invalid."
            500 -> "Biometric device server error."
            else -> defaultMessage
        }
    }
}
