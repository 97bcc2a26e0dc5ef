/*
 * Forwards fee, subscription and payment-schedule calls to ApiService and returns its responses
 * unchanged. Only the two read methods validate input, throwing IllegalArgumentException before
 * any request is sent. None of the methods catch anything, so HTTP and network errors from
 * ApiService reach the caller as exceptions.
 */
package com.garvalin.attendance.data.repository

import com.garvalin.attendance.data.model.AddPaymentScheduleRequest
import com.garvalin.attendance.data.model.AddPaymentScheduleResponse
import com.garvalin.attendance.data.model.CancelCoursePaymentScheduleRequest
import com.garvalin.attendance.data.model.CancelCoursePaymentScheduleResponse
import com.garvalin.attendance.data.model.CreateSubscriptionPaymentSessionRequest
import com.garvalin.attendance.data.model.CreateSubscriptionPaymentSessionResponse
import com.garvalin.attendance.data.model.RecordSubscriptionPaymentRequest
import com.garvalin.attendance.data.model.RecordSubscriptionPaymentResponse
import com.garvalin.attendance.data.model.SendCoursePaymentReminderRequest
import com.garvalin.attendance.data.model.SendCoursePaymentReminderResponse
import com.garvalin.attendance.data.model.StudentFeesResponse
import com.garvalin.attendance.data.model.StudentSubscriptionDetailsResponse
import com.garvalin.attendance.data.remote.ApiService

class FeesRepository(
    private val apiService: ApiService
) {

    /**
     * With only accountTypeId and month given, this asks for status "all", no search text, page 1
     * and up to 50 rows; month is passed on without any check.
     */
    suspend fun getStudentMonthlyFees(
        accountTypeId: String,
        month: String,
        status: String = "all",
        search: String = "",
        page: Int = 1,
        limit: Int = 50
    ): StudentFeesResponse {
        // The request is never sent with a blank account, and the caller gets an exception rather
        // than an empty response.
        if (accountTypeId.isBlank()) {
            throw IllegalArgumentException("Account Type ID is empty")
        }
        return apiService.getStudentMonthlyFees(
            accountTypeId = accountTypeId,
            month = month,
            status = status,
            search = search,
            page = page,
            limit = limit
        )
    }

    suspend fun getSubscriptionDetails(
        accountTypeId: String,
        subscriptionId: String
    ): StudentSubscriptionDetailsResponse {
        // The account is checked before the subscription, so if both are blank the account message
        // is the one thrown.
        if (accountTypeId.isBlank()) {
            throw IllegalArgumentException("Account Type ID is empty")
        }
        if (subscriptionId.isBlank()) {
            throw IllegalArgumentException("Subscription ID is empty")
        }
        return apiService.getSubscriptionDetails(
            accountTypeId = accountTypeId,
            subscriptionId = subscriptionId
        )
    }

    /**
     * The request is forwarded with no validation here, so checking its fields is left to the
     * caller or the server.
     */
    suspend fun recordSubscriptionPayment(
        request: RecordSubscriptionPaymentRequest
    ): RecordSubscriptionPaymentResponse {
        return apiService.recordSubscriptionPayment(request)
    }

    suspend fun createSubscriptionPaymentSession(
        request: CreateSubscriptionPaymentSessionRequest
    ): CreateSubscriptionPaymentSessionResponse {
        // Whatever the server returns for the new session is handed straight back without
        // inspection.
        return apiService.createSubscriptionPaymentSession(request)
    }

    suspend fun sendCoursePaymentReminder(
        request: SendCoursePaymentReminderRequest
    ): SendCoursePaymentReminderResponse {
        return apiService.sendCoursePaymentReminder(request)
    }

    suspend fun addPaymentSchedule(
        request: AddPaymentScheduleRequest
    ): AddPaymentScheduleResponse {
        // Like the other write calls, any failure status inside the response body is left for the
        // caller to examine.
        return apiService.addPaymentSchedule(request)
    }

    suspend fun cancelCoursePaymentSchedule(
        request: CancelCoursePaymentScheduleRequest
    ): CancelCoursePaymentScheduleResponse {
        return apiService.cancelCoursePaymentSchedule(request)
    }
}
