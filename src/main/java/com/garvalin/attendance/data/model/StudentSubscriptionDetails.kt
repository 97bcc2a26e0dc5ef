/*
 * Holds one student's subscription as Gson parses it from JSON, with nested customer, course,
 * payment and plan objects. Dates stay raw strings and amounts nullable doubles, so callers must
 * handle absent values.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id is renamed, from the key "_id". Since every parameter has a default, a no-argument
 * constructor exists, so keys missing from the JSON keep these defaults.
 */
data class StudentSubscriptionDetails(
    @SerializedName("_id")
    val id: String? = null,
    val userId: String? = null,
    val creator: String? = null,
    val accountTypeId: String? = null,
    val customerId: StudentSubscriptionCustomer? = null,
    val courseId: StudentSubscriptionCourse? = null,
    val courseType: String? = null,
    val paymentFrequency: String? = null,
    val status: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val totalPaid: Double? = null,
    val pendingAmount: Double? = null,
    val nextPaymentDate: String? = null,
    val subscriptionID: String? = null,
    val nextPaymentAmount: Double? = null,
    val paymentsData: List<StudentSubscriptionPayment> = emptyList(),
    val selectedSubscriptionPlan: StudentSelectedSubscriptionPlan? = null,
    val paymentDetails: StudentSubscriptionPaymentDetails? = null
)
