/*
 * Stand-in backend: students (list with filters, search, sort, paging and stats; filter options;
 * create and update), courses, the subscription created with a new student, and the file store
 * behind the presigned image upload (POST for a signed URL, PUT of the bytes, GET of the public
 * URL).
 */
package com.garvalin.attendance.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

private const val PROVIDER = "business_website/class_room/provider"

internal fun StubBackend.studentEndpoints() {
    val files = mutableMapOf<String, Pair<String, ByteArray>>()

    route("GET", "$PROVIDER/get_students") { call ->
        val search = call.q("search").trim().lowercase()
        val today = LocalDate.now().toString()
        val all = array("students").objects()
        val filtered = all.filter { student ->
            val profile = student.getAsJsonObject("educationProfile") ?: JsonObject()
            val subscriptions = subscriptionsOf(student)
            val admission = profile.str("admissionDate").take(10)
            (search.isEmpty() || listOf("name", "memberCode", "contact", "email").any { student.str(it).lowercase().contains(search) }) &&
                (call.q("status") in listOf("", "all") || student.str("status") == call.q("status")) &&
                (call.q("courseStatus") in listOf("", "all") || student.str("courseActiveStatus") == call.q("courseStatus")) &&
                (call.q("biometricSyncStatus") in listOf("", "all") || syncStatusOf(student) == call.q("biometricSyncStatus")) &&
                (call.q("courseId").isEmpty() || subscriptions.any { it.str("courseId") == call.q("courseId") }) &&
                (call.q("branchId").isEmpty() || student.getAsJsonArray("branchIds")?.any { it.asString == call.q("branchId") } == true) &&
                (call.q("division").isEmpty() || student.str("division") == call.q("division")) &&
                (call.q("gender").isEmpty() || profile.str("gender").equals(call.q("gender"), ignoreCase = true)) &&
                (call.q("admissionDateFrom").isEmpty() || admission >= call.q("admissionDateFrom")) &&
                (call.q("admissionDateTo").isEmpty() || admission <= call.q("admissionDateTo")) &&
                (call.q("feeStatus").isEmpty() || (call.q("feeStatus") == "outstanding") == hasDues(subscriptions)) &&
                (call.q("attendanceStatus").isEmpty() || (call.q("attendanceStatus") == "present") == attendedOn(student.str("_id"), today))
        }
        val sortKey: (JsonObject) -> String = when (call.q("sortBy")) {
            "name" -> { s -> s.str("name").lowercase() }
            else -> { s -> (s.getAsJsonObject("educationProfile") ?: JsonObject()).str("admissionDate") + s.str("_id") }
        }
        val sorted = filtered.sortedBy(sortKey).let { if (call.q("sortOrder") == "asc") it else it.reversed() }
        val (pageRows, pagination) = page(sorted, call.int("page", 1), call.int("limit", 50))
        ok(
            obj(
                "success" to true,
                "message" to "Students fetched",
                "students" to pageRows.map { withLastCheckIn(it) },
                "stats" to obj(
                    "totalStudents" to all.size,
                    "activeStudents" to all.count { it.str("status") == "active" },
                    "inactiveStudents" to all.count { it.str("status") != "active" },
                    "thisPage" to pageRows.size,
                ),
                "pagination" to pagination,
            )
        )
    }

    route("GET", "$PROVIDER/get_student_filter_options") { call ->
        val courseId = call.q("courseId")
        val branches = array("branches").objects().filter { branch ->
            courseId.isEmpty() || branch.getAsJsonArray("courseIds").any { it.asString == courseId }
        }.map { branch -> branch.deepCopy().apply { remove("courseIds") } }
        val divisions = data.getAsJsonObject("divisions").entrySet()
            .filter { (course, _) -> courseId.isEmpty() || course == courseId }
            .flatMap { (_, list) -> list.asJsonArray.map { it.asString } }.distinct()
        ok(obj("success" to true, "message" to "Filter options", "divisions" to divisions, "branches" to branches))
    }

    route("GET", "$PROVIDER/get_courses") { call ->
        val search = call.q("search").trim().lowercase()
        val courses = array("courses").objects().filter {
            (search.isEmpty() || it.str("title").lowercase().contains(search)) &&
                (call.q("status") in listOf("", "all") || it.str("status") == call.q("status"))
        }
        val (pageRows, pagination) = page(courses, call.int("page", 1), call.int("limit", 200))
        ok(obj("success" to true, "message" to "Courses fetched", "courses" to pageRows, "total" to courses.size, "size" to pageRows.size, "pagination" to pagination))
    }

    route("POST", "$PROVIDER/create_student") { call ->
        val request = call.body
        duplicateOf(request, null)?.let { return@route fail(409, it) }
        val id = newId("stu")
        val student = studentFrom(request, JsonObject()).apply {
            addProperty("_id", id)
            addProperty("linkedCustomerId", newId("cust"))
            addProperty("status", "active")
            addProperty("courseActiveStatus", "active")
        }
        array("students").add(student)
        ok(obj("success" to true, "message" to "Student created", "studentData" to student))
    }

    route("POST", "$PROVIDER/update_student/{studentId}") { call ->
        val student = array("students").objects().firstOrNull { it.str("_id") == call.pathParams["studentId"] }
            ?: return@route fail(404, "Student not found")
        duplicateOf(call.body, student.str("_id"))?.let { return@route fail(409, it) }
        studentFrom(call.body, student)
        ok(obj("success" to true, "message" to "Student updated", "studentData" to student))
    }

    route("POST", "$PROVIDER/create_subscription") { call ->
        val request = call.body
        val student = array("students").objects().firstOrNull {
            it.str("_id") == request.str("studentId") || it.str("linkedCustomerId") == request.str("customerId")
        } ?: return@route fail(404, "Student not found")
        val course = array("courses").objects().firstOrNull { it.str("_id") == request.str("courseId") }
            ?: return@route fail(404, "Course not found")
        val id = newId("sub")
        val rows = JsonArray()
        request.getAsJsonArray("paymentsData")?.objects()?.forEach { row ->
            rows.add(row.deepCopy().apply {
                addProperty("_id", newId("row"))
                addProperty("remainingAmount", num("amount") - num("paidAmount"))
                addProperty("scheduleCancelled", false)
            })
        }
        val subscription = request.deepCopy().apply {
            addProperty("_id", id)
            addProperty("subscriptionCode", "SUB-" + (2000 + array("subscriptions").size()))
            addProperty("studentId", student.str("_id"))
            addProperty("customerId", student.str("linkedCustomerId"))
            addProperty("status", "active")
            add("paymentsData", rows)
        }
        array("subscriptions").add(subscription)
        ok(
            obj(
                "success" to true,
                "message" to "Subscription created",
                "data" to obj(
                    "_id" to id,
                    "subscriptionCode" to subscription.str("subscriptionCode"),
                    "customerId" to student.str("linkedCustomerId"),
                    "courseId" to course.str("_id"),
                ),
            )
        )
    }

    route("POST", "upload/aws/s3/presigned_url") { call ->
        val key = newId("file") + "-" + call.str("fileName").ifBlank { "image" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // One path segment, as the file routes below match: the app asks for "<account>/education-profile".
        val folder = call.str("folder").ifBlank { "uploads" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        files[key] = call.str("contentType").ifBlank { "application/octet-stream" } to ByteArray(0)
        ok(
            obj(
                "message" to "success",
                "signedUrl" to "${baseUrl}files/$folder/$key?signature=${newId("sig")}",
                "publicUrl" to "${baseUrl}files/$folder/$key",
            )
        )
    }

    route("PUT", "files/{folder}/{key}", auth = false) { call ->
        val key = call.pathParams.getValue("key")
        val (type, _) = files[key] ?: return@route fail(403, "Upload URL is not signed")
        // Only the presence of a signature query parameter is checked here, so any non-empty value
        // is accepted and the URL never expires, unlike Amazon S3, which rejects a PUT whose
        // signature does not match the request or whose presigned URL has expired.
        if (call.q("signature").isEmpty()) return@route fail(403, "Upload URL is not signed")
        files[key] = (call.headers["content-type"] ?: type) to call.bodyBytes
        StubBackend.Reply(200, ByteArray(0))
    }

    route("GET", "files/{folder}/{key}", auth = false) { call ->
        val (type, bytes) = files[call.pathParams.getValue("key")]?.takeIf { it.second.isNotEmpty() }
            ?: return@route fail(404, "No such file")
        StubBackend.Reply(200, bytes, type)
    }
}

/** Slices [rows] into one page and the pagination object the app reads. */
internal fun page(rows: List<JsonObject>, page: Int, limit: Int): Pair<List<JsonObject>, JsonObject> {
    val size = limit.coerceAtLeast(1)
    val pages = maxOf(1, (rows.size + size - 1) / size)
    val slice = rows.drop((page.coerceAtLeast(1) - 1) * size).take(size)
    return slice to obj("page" to page, "limit" to size, "totalRecords" to rows.size, "totalPages" to pages)
}

internal fun StubBackend.subscriptionsOf(student: JsonObject): List<JsonObject> =
    array("subscriptions").objects().filter {
        it.str("studentId") == student.str("_id") || it.str("customerId") == student.str("linkedCustomerId")
    }

internal fun syncStatusOf(student: JsonObject): String =
    (student.get("biometricProfile") as? JsonObject)?.str("syncStatus").orEmpty()

private fun hasDues(subscriptions: List<JsonObject>): Boolean = subscriptions.any { subscription ->
    subscription.getAsJsonArray("paymentsData").objects().any { row ->
        !row.get("scheduleCancelled").asBooleanOrFalse() && row.str("entryType") != "refund" &&
            row.num("amount") - row.num("paidAmount") > 0 && row.str("dueDate").take(10) <= LocalDate.now().toString()
    }
}

internal fun com.google.gson.JsonElement?.asBooleanOrFalse(): Boolean =
    this != null && isJsonPrimitive && asJsonPrimitive.isBoolean && asBoolean

internal fun StubBackend.attendedOn(studentId: String, date: String): Boolean =
    array("attendance").objects().any { it.str("studentId") == studentId && it.str("date") == date }

private fun StubBackend.withLastCheckIn(student: JsonObject): JsonObject {
    val last = array("attendance").objects().filter { it.str("studentId") == student.str("_id") }
        .maxByOrNull { it.str("checkInAt") } ?: return student
    return student.deepCopy().apply {
        add(
            "lastCheckInAndOut",
            obj(
                "lastCheckInAt" to last.str("checkInAt"),
                "lastCheckOutAt" to last.str("checkOutAt").ifEmpty { null },
                "lastEventAt" to last.str("checkOutAt").ifEmpty { last.str("checkInAt") },
            )
        )
    }
}

private fun StubBackend.duplicateOf(request: JsonObject, exceptId: String?): String? {
    val others = array("students").objects().filter { it.str("_id") != exceptId }
    return when {
        request.str("memberCode").isNotBlank() && others.any { it.str("memberCode") == request.str("memberCode") } ->
            "A student with this member code already exists."
        request.str("contact").isNotBlank() && others.any { it.str("contact") == request.str("contact") } ->
            "A student with this phone number already exists."
        else -> null
    }
}

/** Copies the fields of a create/update request onto [student]. */
private fun studentFrom(request: JsonObject, student: JsonObject): JsonObject = student.apply {
    listOf(
        "accountTypeId", "userId", "name", "memberCode", "contact", "countryCode", "email", "division", "address", "image",
    ).forEach { key -> request.get(key)?.let { add(key, it) } }
    request.get("branchIds")?.let { add("branchIds", it) }
    request.getAsJsonObject("educationProfile")?.let { add("educationProfile", it.deepCopy()) }
}
