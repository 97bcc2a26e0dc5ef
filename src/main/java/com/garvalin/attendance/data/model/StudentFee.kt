/*
 * Holds one fee entry for a student's course subscription as an immutable value: its charge, the
 * paid, due and overdue amounts, dates, payment details and copied student and course fields.
 */
package com.garvalin.attendance.data.model

/**
 * Every property is nullable with no default, so each reader must handle null, including the
 * amounts and isOverdue.
 */
data class StudentFee(
    val _id: String?,
    val userId: String?,
    val customerId: String?,
    val courseId: String?,
    val subscriptionId: String?,
    val invoiceNumber: String?,
    val entryType: String?,
    val chargeLabel: String?,
    val periodNumber: Int?,
    val periodKey: String?,
    val label: String?,
    val amount: Double?,
    val paidAmount: Double?,
    val dueDate: String?,
    val status: String?,
    val paymentType: String?,
    val paymentMethod: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val notes: String?,
    val dueAmount: Double?,
    val overdueAmount: Double?,
    val isOverdue: Boolean?,
    val subscriptionCode: String?,
    val studentId: String?,
    val studentName: String?,
    val studentMemberCode: String?,
    val studentPhone: String?,
    val courseName: String?,
    val courseType: String?
)
