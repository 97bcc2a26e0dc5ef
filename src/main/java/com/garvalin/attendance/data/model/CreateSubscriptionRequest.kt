/*
 * Gson-mapped request body for creating a subscription, bundling the user, course, plan, period
 * dates, payment details and notification preferences, with every JSON key pinned by
 * SerializedName so renaming a Kotlin property leaves the wire format unchanged.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Callers must supply the IDs, dates, duration, plan, payments list, notification preferences and
 * registration fee; left unset, the rest describe an offline cash payment still Pending with no
 * paid date, no student, zero security deposit and empty working days, sessions and notifications.
 */
data class CreateSubscriptionRequest(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("accountTypeId")
    val accountTypeId: String,
    @SerializedName("studentId")
    val studentId: String? = null,
    @SerializedName("customerId")
    val customerId: String,
    @SerializedName("courseId")
    val courseId: String,
    @SerializedName("courseType")
    val courseType: String,
    @SerializedName("paymentFrequency")
    val paymentFrequency: String,
    @SerializedName("paymentFrequencyDuration")
    val paymentFrequencyDuration: SubscriptionDurationRequest,
    @SerializedName("selectedSubscriptionPlan")
    val selectedSubscriptionPlan: SelectedSubscriptionPlanRequest,
    @SerializedName("startDate")
    val startDate: String,
    @SerializedName("endDate")
    val endDate: String,
    @SerializedName("paymentStatus")
    val paymentStatus: String = "Pending",
    @SerializedName("paymentType")
    val paymentType: String = "Offline",
    @SerializedName("paymentMethod")
    val paymentMethod: String = "Cash",
    @SerializedName("paidDate")
    val paidDate: String? = null,
    @SerializedName("paymentsData")
    val paymentsData: List<SubscriptionPaymentDataRequest>,
    @SerializedName("workingDays")
    val workingDays: List<Any> = emptyList(),
    @SerializedName("attendanceSessions")
    val attendanceSessions: List<AttendanceSessionRequest> = emptyList(),
    @SerializedName("notificationPreferences")
    val notificationPreferences: NotificationPreferencesRequest,
    @SerializedName("registrationFee")
    val registrationFee: Double,
    @SerializedName("securityDeposit")
    val securityDeposit: Double = 0.0,
    @SerializedName("notifications")
    val notifications: List<Any> = emptyList()
)
