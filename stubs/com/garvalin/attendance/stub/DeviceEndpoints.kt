/*
 * Stand-in backend: a student's payment history (the CRM order payments, with search and paging)
 * and the biometric device setups with the device-sync queue, which marks the students' biometric
 * status pending (a stand-in for the attendance devices themselves, which can't be had here).
 */
package com.garvalin.attendance.stub

import com.google.gson.JsonObject

/**
 * Registers three routes on the in-memory data. The first lists one customer's payments: it
 * filters by search, sorts newest first and pages the result, and `crmPayment` reshapes each
 * payment, adding invoice and customer objects taken from the student whose `linkedCustomerId`
 * matches. The second returns one account type's device setups together with the device defaults.
 * The third marks each found student's biometric profile pending for the chosen setup and appends
 * one entry to `syncQueue`, reporting ids that match no student as skipped.
 */
internal fun StubBackend.deviceEndpoints() {
    route("GET", "customer/get_all_crm_order_payments") { call ->
        val search = call.q("search").trim().lowercase()
        val payments = array("payments").objects()
            .filter { it.str("customerId") == call.q("customerId") }
            .filter { payment ->
                search.isEmpty() || listOf("_id", "invoiceId", "paymentMethod", "reference", "note", "status")
                    .any { payment.str(it).lowercase().contains(search) }
            }
            .sortedWith(compareByDescending<JsonObject> { it.str("paymentDate") }.thenByDescending { it.str("invoiceId") })
        val limit = call.int("limit", 10).coerceAtLeast(1)
        val (pageRows, pagination) = page(payments, call.int("page", 1), limit)
        ok(
            obj(
                "success" to true,
                "message" to "Payments fetched",
                "payments" to pageRows.map { crmPayment(it) },
                "pagination" to obj(
                    "total" to payments.size,
                    "page" to pagination.get("page").asInt,
                    "limit" to limit,
                    "pages" to pagination.get("totalPages").asInt,
                ),
            )
        )
    }

    route("GET", "integration/biometric-attendance/setups/{accountTypeId}") { call ->
        val setups = array("deviceSetups").objects().filter { it.str("accountTypeId") == call.pathParams["accountTypeId"] }
        ok(obj("success" to true, "message" to "Device setups", "setups" to setups, "defaults" to data.getAsJsonObject("deviceDefaults")))
    }

    route("POST", "integration/biometric-attendance/device-management/queue-sync") { call ->
        val setup = array("deviceSetups").objects().firstOrNull { it.str("_id") == call.str("setupId") }
            ?: return@route fail(404, "Device setup not found")
        val ids = call.body.getAsJsonArray("studentIds")?.map { it.asString }.orEmpty()
        val students = array("students").objects().filter { it.str("_id") in ids }
        students.forEach { student ->
            val profile = student.get("biometricProfile")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject().also { student.add("biometricProfile", it) }
            profile.addProperty("preferredSetupId", setup.str("_id"))
            profile.addProperty("syncStatus", "pending")
            profile.add("lastSyncError", null)
        }
        array("syncQueue").add(obj("setupId" to setup.str("_id"), "action" to call.str("action"), "studentIds" to students.map { it.str("_id") }))
        ok(
            obj(
                "success" to true,
                "message" to if (call.str("action") == "delete_user") "Removal queued for ${students.size} student(s)" else "Sync queued for ${students.size} student(s)",
                "queuedCount" to students.size,
                "skippedCount" to ids.size - students.size,
            )
        )
    }
}

private fun StubBackend.crmPayment(payment: JsonObject): JsonObject {
    val student = array("students").objects().firstOrNull { it.str("linkedCustomerId") == payment.str("customerId") } ?: JsonObject()
    val online = payment.get("online").asBooleanOrFalse()
    return payment.deepCopy().apply {
        remove("scheduleIds")
        remove("subscriptionId")
        addProperty("id", payment.str("_id"))
        add(
            "invoice",
            obj(
                "_id" to payment.str("invoiceId"),
                "number" to payment.str("invoiceId"),
                "orderId" to payment.str("subscriptionId"),
                "customerData" to obj(
                    "name" to student.str("name"), "company" to "", "email" to student.str("email"),
                    "address" to student.str("address"), "gstNumber" to "", "countryCode" to student.str("countryCode"),
                    "contact" to student.str("contact"),
                ),
            )
        )
        add("customer", obj("_id" to payment.str("customerId"), "name" to student.str("name")))
        if (online) {
            add(
                "onlinePaymentDetails",
                obj("isOnline" to true, "gateway" to "stand-in", "gatewayName" to "Stand-in gateway", "transactionId" to payment.str("reference"), "paidAt" to payment.str("createdAt")),
            )
        }
    }
}
