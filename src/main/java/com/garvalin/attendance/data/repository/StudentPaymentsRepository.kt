/*
 * Loads one page of a customer's payments and returns a Result. Its expression-bodied try has no
 * blank-input checks, so blank IDs reach the API and any rejection comes back through the HTTP
 * code mapping.
 */
package com.garvalin.attendance.data.repository

import com.garvalin.attendance.data.model.StudentPaymentsResponse
import com.garvalin.attendance.data.remote.ApiService
import java.io.IOException
import retrofit2.HttpException

class StudentPaymentsRepository(
    private val apiService: ApiService
) {

    /**
     * By default it requests the first page of 10 payments with an empty search string, and all of
     * these are passed through as given.
     */
    suspend fun getPayments(
        accountTypeId: String,
        customerId: String,
        page: Int = 1,
        limit: Int = 10,
        search: String = ""
    ): Result<StudentPaymentsResponse> = try {
        val response = apiService.getStudentPayments(
            accountTypeId = accountTypeId,
            customerId = customerId,
            page = page,
            limit = limit,
            search = search
        )

        // Failure here uses the server's message when it has one, or the generic payments text
        // otherwise.
        if (response.success) {
            Result.success(response)
        } else {
            Result.failure(Exception(response.message ?: "Unable to load payments."))
        }
    } catch (e: HttpException) {
        // A 404 is reported as the payments service being missing, not as missing data. Unlisted
        // codes fall to the generic message.
        val message = when (e.code()) {
            400 -> "Invalid payments request."
            401 -> "Session expired. Please log in again."
            403 -> "You do not have permission to view payments."
            404 -> "Payments service was not found."
            500 -> "Payments server error."
            else -> "Unable to load payments."
        }
        Result.failure(Exception(message))
    } catch (e: IOException) {
        Result.failure(Exception("Check your internet connection."))
    } catch (e: Exception) {
        Result.failure(Exception(e.message ?: "Unexpected payments error."))
    }
}
