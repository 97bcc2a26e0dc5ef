/*
 * Fetches fee details for one subscription and wraps the outcome in a Result. Blank IDs fail
 * before any request is sent. Success is decided by whether the response carries a subscription
 * object, not by a success flag. Thrown errors are mapped to fee-specific messages.
 */
package com.garvalin.attendance.data.repository

import com.garvalin.attendance.data.model.StudentSubscriptionDetailsResponse
import com.garvalin.attendance.data.remote.ApiService
import java.io.IOException
import retrofit2.HttpException

class StudentFeeRepository(
    private val apiService: ApiService
) {

    suspend fun getSubscriptionDetails(
        accountTypeId: String,
        subscriptionId: String
    ): Result<StudentSubscriptionDetailsResponse> {
        if (accountTypeId.isBlank()) {
            return Result.failure(Exception("Account Type ID is missing."))
        }

        if (subscriptionId.isBlank()) {
            return Result.failure(Exception("Subscription ID is missing."))
        }

        return try {
            val response = apiService.getSubscriptionDetails(
                accountTypeId = accountTypeId,
                subscriptionId = subscriptionId
            )

            // A response without a subscription counts as failure, even after a normal return. The
            // server's message is used when present, and "Fee details not found." otherwise.
            if (response.subscription != null) {
                Result.success(response)
            } else {
                Result.failure(
                    Exception(response.message ?: "Fee details not found.")
                )
            }
        } catch (e: HttpException) {
            // There is no 422 case here. A 422 gets the generic "Unable to load fee details."
            // text.
            val message = when (e.code()) {
                400 -> "Invalid fee request."
                401 -> "Session expired. Please log in again."
                403 -> "You do not have permission to view fees."
                404 -> "Fee details were not found."
                500 -> "Fee server error."
                else -> "Unable to load fee details."
            }

            Result.failure(Exception(message))
        } catch (e: IOException) {
            Result.failure(Exception("Check your internet connection."))
        } catch (e: Exception) {
            // This catch-all must stay after the HTTP and I/O catches so those cases keep their
            // specific messages.
            Result.failure(Exception(e.message ?: "Unexpected fee error."))
        }
    }
}
