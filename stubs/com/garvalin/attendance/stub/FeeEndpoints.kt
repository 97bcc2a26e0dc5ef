/*
 * Stand-in backend: fees. The monthly fee report is computed from the subscriptions' fee rows;
 * payments are allocated to the chosen rows and stored with an invoice id; online payment sessions
 * get a link to a plain payment page served here (a stand-in for a payment gateway: no real money),
 * whose Pay button records the payment as online; fee schedules can be added and cancelled.
 * The pay_now/<studentId> page stands in for the hosted pay-now page of a student's due fees.
 */
package com.garvalin.attendance.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

/**
 * Registers the fee routes, which read and change the subscriptions' `paymentsData` rows and the
 * `payments` and `paymentAttempts` arrays. Cancelled rows are left out by `liveRows`, and
 * `withRemaining` sets `remainingAmount` before rows are filtered by what is owed. `recordPayment`
 * is shared by the recording route, the pay-link page and the pay-now page: it either spreads the
 * amount plus discount over the owed rows, oldest due date first, or adds a paid charge row, then
 * stores one payment with an invoice id. A pay link must be created by
 * `create_subscription_payment_session` before its unauthenticated page can mark it paid.
 */
private const val PROVIDER = "business_website/class_room/provider"

internal fun StubBackend.feeEndpoints() {
    route("GET", "$PROVIDER/get_student_monthly_payment_report") { call ->
        val month = call.q("month").ifBlank { LocalDate.now().toString().take(7) }
        val search = call.q("search").trim().lowercase()
        val rows = array("subscriptions").objects().flatMap { sub ->
            liveRows(sub).filter { it.str("dueDate").startsWith(month) }.map { reportRow(sub, it) }
        }.filter { row ->
            matchesStatus(row, call.q("status")) && (search.isEmpty() ||
                listOf("studentName", "studentMemberCode", "studentPhone", "courseName").any { row.str(it).lowercase().contains(search) })
        }.sortedWith(compareBy({ it.str("dueDate") }, { it.str("studentName") }))
        val (pageRows, _) = page(rows, call.int("page", 1), call.int("limit", 50))
        ok(obj("success" to true, "message" to "Fees fetched", "month" to month, "rows" to pageRows))
    }

    route("GET", "$PROVIDER/get_subscription_details") { call ->
        val sub = subscription(call.q("subscriptionId")) ?: return@route fail(404, "Subscription not found")
        val student = studentOf(sub)
        val course = array("courses").objects().firstOrNull { it.str("_id") == sub.str("courseId") } ?: JsonObject()
        val rows = sub.getAsJsonArray("paymentsData").objects().map { withRemaining(it) }
        val live = rows.filter { !it.get("scheduleCancelled").asBooleanOrFalse() && it.str("entryType") != "refund" }
        val details = sub.deepCopy().apply {
            add("customerId", obj("_id" to sub.str("customerId"), "name" to student?.str("name"), "contact" to student?.str("contact"), "countryCode" to student?.str("countryCode"), "company" to "", "email" to student?.str("email")))
            add("courseId", obj("_id" to course.str("_id"), "title" to course.str("title"), "type" to course.str("type"), "deliveryMethod" to course.str("deliveryMethod"), "description" to course.str("description"), "image" to course.str("image")))
            addProperty("totalPaid", live.sumOf { it.num("paidAmount") })
            addProperty("pendingAmount", live.sumOf { it.num("remainingAmount") })
            live.filter { it.num("remainingAmount") > 0 }.minByOrNull { it.str("dueDate") }?.let { next ->
                addProperty("nextPaymentDate", next.str("dueDate"))
                addProperty("nextPaymentAmount", next.num("remainingAmount"))
            }
            addProperty("subscriptionID", sub.str("subscriptionCode"))
            add("paymentsData", toJson(rows))
        }
        val records = array("payments").objects().filter { it.str("subscriptionId") == sub.str("_id") }.map { payment ->
            obj(
                "_id" to payment.str("_id"), "invoiceId" to payment.str("invoiceId"), "customerId" to payment.str("customerId"),
                "courseSubscriptionId" to sub.str("_id"), "courseSubscriptionCode" to sub.str("subscriptionCode"),
                "courseId" to course.str("_id"), "courseTitle" to course.str("title"), "counterpartyName" to payment.str("counterpartyName"),
                "transactionType" to payment.str("transactionType"), "amount" to payment.num("amount"),
                "allocatedAmount" to payment.num("allocatedAmount"), "unallocatedAmount" to payment.num("unallocatedAmount"),
                "paymentDate" to payment.str("paymentDate"), "paymentMethod" to payment.str("paymentMethod"),
                "reference" to payment.str("reference"), "note" to payment.str("note"), "status" to payment.str("status"),
            )
        }
        ok(obj("message" to "Subscription fetched", "subscription" to details, "payments" to rows, "paymentRecords" to records))
    }

    route("POST", "$PROVIDER/record_subscription_payment") { call ->
        val sub = subscription(call.str("subscriptionId")) ?: return@route fail(404, "Subscription not found")
        val selected = call.body.getAsJsonArray("selectedScheduleIds")?.map { it.asString }.orEmpty()
        val result = recordPayment(
            sub, selected, call.body.num("amount"), call.body.num("discountAmount"), call.str("paymentDate"),
            call.str("paymentMethod").ifBlank { "Cash" }, call.str("paymentType").ifBlank { "Collect Fee" }, call.str("chargeLabel"), online = false,
        )
        result.first?.let { return@route fail(400, it) }
        ok(obj("success" to true, "message" to "Payment recorded", "invoice" to obj("number" to result.second.str("invoiceId")), "accountingPayment" to obj("invoiceId" to result.second.str("invoiceId")), "subscription" to obj("_id" to sub.str("_id"))))
    }

    route("POST", "$PROVIDER/create_subscription_payment_session") { call ->
        val sub = subscription(call.str("subscriptionId")) ?: return@route fail(404, "Subscription not found")
        val amount = call.body.num("amount")
        if (amount <= 0) return@route fail(400, "Enter a valid amount.")
        val attemptId = newId("attempt")
        array("paymentAttempts").add(
            obj(
                "_id" to attemptId, "subscriptionId" to sub.str("_id"), "amount" to amount, "discountAmount" to call.body.num("discountAmount"),
                "selectedScheduleIds" to (call.body.getAsJsonArray("selectedScheduleIds") ?: JsonArray()),
                "paymentType" to call.str("paymentType"), "chargeLabel" to call.str("chargeLabel"), "status" to "created",
            )
        )
        val link = "${baseUrl}pay/$attemptId"
        ok(obj("success" to true, "message" to "Payment link created", "data" to obj("paymentAttemptId" to attemptId, "paymentLink" to link, "qrCodeValue" to link, "amount" to amount, "discountAmount" to call.body.num("discountAmount"))))
    }

    route("GET", "pay/{attemptId}", auth = false) { call ->
        val attempt = array("paymentAttempts").objects().firstOrNull { it.str("_id") == call.pathParams["attemptId"] }
            ?: return@route fail(404, "Payment link not found")
        val sub = subscription(attempt.str("subscriptionId"))
        payPage(
            "Pay ${studentOf(sub ?: JsonObject())?.str("name").orEmpty()}",
            if (attempt.str("status") == "paid") listOf("Paid. Invoice ${attempt.str("invoiceId")}") else listOf("Amount: ${attempt.num("amount")}"),
            if (attempt.str("status") == "paid") null else "pay/${attempt.str("_id")}",
        )
    }

    route("POST", "pay/{attemptId}", auth = false) { call ->
        val attempt = array("paymentAttempts").objects().firstOrNull { it.str("_id") == call.pathParams["attemptId"] }
            ?: return@route fail(404, "Payment link not found")
        if (attempt.str("status") == "paid") return@route fail(409, "This link was already paid.")
        val sub = subscription(attempt.str("subscriptionId")) ?: return@route fail(404, "Subscription not found")
        val (error, payment) = recordPayment(
            sub, attempt.getAsJsonArray("selectedScheduleIds").map { it.asString }, attempt.num("amount"), attempt.num("discountAmount"),
            LocalDate.now().toString(), "Online", attempt.str("paymentType").ifBlank { "Collect Fee" }, attempt.str("chargeLabel"), online = true,
        )
        error?.let { return@route fail(400, it) }
        attempt.addProperty("status", "paid")
        attempt.addProperty("invoiceId", payment.str("invoiceId"))
        payPage("Payment received", listOf("Invoice ${payment.str("invoiceId")}", "Amount: ${payment.num("amount")}"), null)
    }

    route("GET", "pay_now/{studentId}", auth = false) { call ->
        val student = array("students").objects().firstOrNull { it.str("_id") == call.pathParams["studentId"] }
            ?: return@route fail(404, "Student not found")
        val due = dueRowsOf(student)
        payPage(
            "Pay now: ${student.str("name")}",
            if (due.isEmpty()) listOf("No fees are due.") else due.map { (_, row) -> "${row.str("label")} due ${row.str("dueDate").take(10)}: ${row.num("remainingAmount")}" },
            if (due.isEmpty()) null else "pay_now/${student.str("_id")}",
        )
    }

    route("POST", "pay_now/{studentId}", auth = false) { call ->
        val student = array("students").objects().firstOrNull { it.str("_id") == call.pathParams["studentId"] }
            ?: return@route fail(404, "Student not found")
        val invoices = dueRowsOf(student).groupBy({ it.first }, { it.second }).map { (sub, rows) ->
            val (error, payment) = recordPayment(
                sub, rows.map { it.str("_id") }, rows.sumOf { it.num("remainingAmount") }, 0.0, LocalDate.now().toString(),
                "Online", "Collect Fee", "", online = true,
            )
            error ?: "Invoice ${payment.str("invoiceId")}"
        }
        payPage("Payment received", invoices.ifEmpty { listOf("No fees were due.") }, null)
    }

    route("POST", "$PROVIDER/send_course_manual_payment_reminder") { call ->
        val sub = subscription(call.str("subscriptionId")) ?: return@route fail(404, "Subscription not found")
        val student = studentOf(sub) ?: return@route fail(404, "Student not found")
        array("reminders").add(obj("subscriptionId" to sub.str("_id"), "paymentRowId" to call.str("paymentRowId"), "amount" to call.body.num("amount"), "contact" to student.str("contact")))
        ok(obj("success" to true, "message" to "Payment link sent to ${student.str("name")}", "sent" to true))
    }

    route("POST", "$PROVIDER/add_payment_schedule") { call ->
        val sub = subscription(call.str("subscriptionId")) ?: return@route fail(404, "Subscription not found")
        val amount = call.body.num("amount")
        if (call.str("dueDate").isBlank() || amount <= 0) return@route fail(400, "Due date and amount are required.")
        val rows = sub.getAsJsonArray("paymentsData")
        val row = obj(
            "_id" to newId("row"), "label" to call.str("chargeLabel").ifBlank { "Fee schedule" }, "amount" to amount, "paidAmount" to 0.0,
            "dueDate" to call.str("dueDate"), "status" to "pending", "entryType" to "schedule", "chargeLabel" to call.str("chargeLabel"),
            "periodNumber" to rows.size(), "periodKey" to call.str("periodKey").ifBlank { call.str("dueDate").take(7) },
            "paymentType" to "", "paymentMethod" to "", "transactionId" to "", "paidDate" to null, "notes" to call.str("notes"),
            "remainingAmount" to amount, "scheduleCancelled" to false,
        )
        rows.add(row)
        ok(obj("success" to true, "message" to "Fee schedule added", "data" to obj("paymentRow" to reportRow(sub, row))))
    }

    route("POST", "$PROVIDER/cancel_course_payment_schedule") { call ->
        val sub = subscription(call.str("subscriptionId")) ?: return@route fail(404, "Subscription not found")
        val row = sub.getAsJsonArray("paymentsData").objects().firstOrNull { it.str("_id") == call.str("paymentId") }
            ?: return@route fail(404, "Fee schedule not found")
        if (row.num("paidAmount") > 0) return@route fail(409, "A paid schedule can't be cancelled.")
        row.addProperty("scheduleCancelled", true)
        row.addProperty("status", "cancelled")
        row.addProperty("notes", call.str("reason"))
        ok(obj("success" to true, "message" to "Schedule cancelled", "payment" to withRemaining(row)))
    }
}

internal fun StubBackend.subscription(idOrCode: String): JsonObject? =
    array("subscriptions").objects().firstOrNull { it.str("_id") == idOrCode || it.str("subscriptionCode") == idOrCode }

private fun StubBackend.studentOf(sub: JsonObject): JsonObject? =
    array("students").objects().firstOrNull { it.str("_id") == sub.str("studentId") || it.str("linkedCustomerId") == sub.str("customerId") }

private fun liveRows(sub: JsonObject): List<JsonObject> =
    sub.getAsJsonArray("paymentsData").objects().filter { !it.get("scheduleCancelled").asBooleanOrFalse() }

private fun withRemaining(row: JsonObject): JsonObject = row.apply {
    addProperty("remainingAmount", if (str("entryType") == "refund") 0.0 else maxOf(0.0, num("amount") - num("paidAmount")))
}

private fun StubBackend.dueRowsOf(student: JsonObject): List<Pair<JsonObject, JsonObject>> {
    val today = LocalDate.now().toString()
    return subscriptionsOf(student).flatMap { sub ->
        liveRows(sub).map { withRemaining(it) }
            .filter { it.num("remainingAmount") > 0 && it.str("dueDate").take(10) <= today }
            .map { sub to it }
    }
}

private fun matchesStatus(row: JsonObject, status: String): Boolean = when (status) {
    "", "all" -> true
    "monthly_pending", "pending" -> row.num("dueAmount") > 0
    "overdue" -> row.get("isOverdue").asBooleanOrFalse()
    "paid" -> row.str("status") == "paid"
    "partial" -> row.num("paidAmount") > 0 && row.num("dueAmount") > 0
    "refund" -> row.str("entryType") == "refund"
    else -> row.str("status") == status
}

/** A fee row as the monthly report and add_payment_schedule show it (the app's StudentFee). */
private fun StubBackend.reportRow(sub: JsonObject, row: JsonObject): JsonObject {
    val student = studentOf(sub) ?: JsonObject()
    val course = array("courses").objects().firstOrNull { it.str("_id") == sub.str("courseId") } ?: JsonObject()
    val due = if (row.str("entryType") == "refund") 0.0 else maxOf(0.0, row.num("amount") - row.num("paidAmount"))
    val overdue = due > 0 && row.str("dueDate").take(10) < LocalDate.now().toString()
    return row.deepCopy().apply {
        addProperty("userId", sub.str("userId"))
        addProperty("customerId", sub.str("customerId"))
        addProperty("courseId", sub.str("courseId"))
        addProperty("subscriptionId", sub.str("_id"))
        addProperty("subscriptionCode", sub.str("subscriptionCode"))
        addProperty("invoiceNumber", row.str("invoiceNumber"))
        addProperty("dueAmount", due)
        addProperty("overdueAmount", if (overdue) due else 0.0)
        addProperty("isOverdue", overdue)
        addProperty("studentId", student.str("_id"))
        addProperty("studentName", student.str("name"))
        addProperty("studentMemberCode", student.str("memberCode"))
        addProperty("studentPhone", student.str("contact"))
        addProperty("courseName", course.str("title"))
        addProperty("courseType", course.str("type"))
    }
}

/**
 * Allocates [amount] plus [discount] to the chosen rows (all due rows, oldest first, when none is
 * chosen) and stores the payment. A payment type other than "Collect Fee" is a separate charge:
 * it becomes a paid row of its own. Returns an error text, or null and the stored payment.
 */
private fun StubBackend.recordPayment(
    sub: JsonObject, selectedIds: List<String>, amount: Double, discount: Double, date: String,
    method: String, paymentType: String, chargeLabel: String, online: Boolean,
): Pair<String?, JsonObject> {
    if (amount <= 0) return "Enter a valid amount." to JsonObject()
    val rows = sub.getAsJsonArray("paymentsData")
    val paidDate = date.ifBlank { LocalDate.now().toString() }
    val invoiceId = "INV-" + (1001 + array("payments").size())
    val allocated = mutableListOf<String>()
    if (paymentType.equals("Collect Fee", ignoreCase = true)) {
        val targets = liveRows(sub).map { withRemaining(it) }.filter { it.num("remainingAmount") > 0 }
            .filter { selectedIds.isEmpty() || it.str("_id") in selectedIds }.sortedBy { it.str("dueDate") }
        val dues = targets.sumOf { it.num("remainingAmount") }
        if (targets.isEmpty()) return "No fees are due on this subscription." to JsonObject()
        if (amount + discount > dues + 0.001) return "The amount is more than the dues (${dues})." to JsonObject()
        var left = amount + discount
        targets.forEach { row ->
            val part = minOf(left, row.num("remainingAmount"))
            if (part <= 0) return@forEach
            left -= part
            row.addProperty("paidAmount", row.num("paidAmount") + part)
            withRemaining(row)
            row.addProperty("status", if (row.num("remainingAmount") <= 0.001) "paid" else "partial")
            row.addProperty("paymentType", if (online) "Online" else "Offline")
            row.addProperty("paymentMethod", method)
            row.addProperty("paidDate", paidDate)
            row.addProperty("invoiceNumber", invoiceId)
            allocated += row.str("_id")
        }
    } else {
        val row = obj(
            "_id" to newId("row"), "label" to chargeLabel.ifBlank { paymentType }, "amount" to amount, "paidAmount" to amount,
            "dueDate" to paidDate, "status" to "paid", "entryType" to "charge", "chargeLabel" to chargeLabel.ifBlank { paymentType },
            "periodNumber" to 0, "periodKey" to paidDate.take(7), "paymentType" to if (online) "Online" else "Offline",
            "paymentMethod" to method, "transactionId" to "", "paidDate" to paidDate, "notes" to "", "remainingAmount" to 0.0,
            "scheduleCancelled" to false, "invoiceNumber" to invoiceId,
        )
        rows.add(row)
        allocated += row.str("_id")
    }
    val student = studentOf(sub) ?: JsonObject()
    val payment = obj(
        "_id" to newId("pay"), "invoiceId" to invoiceId, "customerId" to sub.str("customerId"), "subscriptionId" to sub.str("_id"),
        "scheduleIds" to allocated, "payeeName" to student.str("name"), "counterpartyType" to "customer",
        "counterpartyName" to student.str("name"), "transactionType" to "receipt", "amount" to amount, "allocatedAmount" to amount,
        "unallocatedAmount" to 0.0, "discountAmount" to discount, "paymentDate" to paidDate, "paymentMethod" to method,
        "reference" to if (online) newId("txn") else "", "note" to paymentType, "status" to "completed",
        "createdAt" to paidDate + "T10:00:00", "online" to online,
    )
    array("payments").add(payment)
    return null to payment
}

private fun payPage(title: String, lines: List<String>, action: String?): StubBackend.Reply = StubBackend.Reply(
    200,
    buildString {
        append("<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>$title</title></head>")
        append("<body style=\"font-family:sans-serif;padding:16px\"><p><b>Stand-in payment page (no real money)</b></p><h2>$title</h2>")
        lines.forEach { append("<p>$it</p>") }
        if (action != null) append("<form method=\"post\" action=\"/$action\"><button type=\"submit\">Pay</button></form>")
        append("</body></html>")
    }.toByteArray(),
    "text/html; charset=utf-8",
)
