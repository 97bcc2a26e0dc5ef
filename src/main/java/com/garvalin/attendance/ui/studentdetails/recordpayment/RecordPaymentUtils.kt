/*
 * Checks, cleans and formats the values on the record-payment screen. The validator reads a
 * RecordPaymentUiState and returns a message or null, and the amount filter cleans raw text. The
 * other helpers turn amounts into display or editable text and build initials from a name.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Runs the checks in order and returns the first failing message, so a missing course is reported
 * before a bad amount; null means every check passed.
 */
fun validateRecordPayment(state: RecordPaymentUiState): String? {
    val selectedCourse = state.selectedCourse ?: return "Select a course."
    if (state.enteredAmount <= 0.0) return "Enter a valid amount."
    if (state.selectedPaymentType == RecordPaymentType.COLLECT_FEE && selectedCourse.dueAmount <= 0.0) {
        return "No due amount is available."
    }
    if (state.selectedPaymentType == RecordPaymentType.COLLECT_FEE && state.enteredAmount > selectedCourse.dueAmount) {
        return "Amount cannot exceed the due amount."
    }
    if (state.selectedChannel == RecordPaymentChannel.OFFLINE && state.selectedMethod.isBlank()) {
        return "Select a payment method."
    }
    return null
}

// Keeps only digits and one decimal point, limited to 10 whole and 2 fractional digits.
fun filterRecordPaymentAmount(value: String): String =
    buildString {
        value.forEach { character ->
            if (character.isDigit() || character == '.') append(character)
        }
    }.let { filtered ->
        val decimalIndex = filtered.indexOf('.')
        // With no point the text is cut to 10 digits; a trailing point such as "5." is kept so
        // typing can continue.
        if (decimalIndex == -1) {
            filtered.take(10)
        } else {
            val wholePart = filtered.substring(0, decimalIndex).take(10)
            // Example: "12.3.45" gives decimalIndex 2, the whole part "12", and a decimal part of
            // "3.45" with points removed, which is "345" and then "34", so the result is "12.34".
            val decimalPart = filtered.substring(decimalIndex + 1).replace(".", "").take(2)
            "$wholePart.$decimalPart"
        }
    }

fun formatPaymentCurrency(amount: Double): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("en-IN")).apply {
        currency = Currency.getInstance("INR")
        // With zero fraction digits, fractional amounts are rounded to whole rupees for display.
        maximumFractionDigits = 0
        minimumFractionDigits = 0
    }.format(amount)

/**
 * 1500.0 becomes "1500" and 1500.5 stays "1500.5", so whole amounts are prefilled without a ".0".
 */
fun editablePaymentAmount(amount: Double): String =
    if (amount % 1.0 == 0.0) amount.toLong().toString() else amount.toString()

fun studentInitials(name: String): String {
    val words = name.trim().split(" ").filter { it.isNotBlank() }
    return when {
        // Empty or blank names fall back to "ST"; "red blue green" gives "RG" and "red" gives
        // "RE".
        words.isEmpty() -> "ST"
        words.size == 1 -> words.first().take(2).uppercase()
        else -> "${words.first().first()}${words.last().first()}".uppercase()
    }
}
