/*
 * Stand-in backend: the day's attendance monitor (one row per active student, built from their
 * check-in/out records, with stats, search and paging), check-in and check-out (409 on a repeat),
 * and a student's month summary.
 */
package com.garvalin.attendance.stub

import com.google.gson.JsonObject
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter

private const val PROVIDER = "business_website/class_room/provider"

internal fun StubBackend.attendanceEndpoints() {
    route("GET", "$PROVIDER/get_course_attendance_monitor") { call ->
        val date = call.q("date").ifBlank { LocalDate.now().toString() }
        val search = call.q("search").trim().lowercase()
        val active = array("students").objects().filter { it.str("status") == "active" }
        val rows = active.map { attendanceRow(it, date) }
        val present = rows.count { it.str("status") == "present" }
        val shown = rows.filter { row ->
            val student = active.first { it.str("_id") == row.str("id") }
            search.isEmpty() || student.str("name").lowercase().contains(search) ||
                student.str("memberCode").lowercase().contains(search)
        }
        val (pageRows, pagination) = page(shown, call.int("page", 1), call.int("limit", 50))
        ok(
            obj(
                "success" to true,
                "message" to "Attendance fetched",
                "date" to date,
                "yearMonthKey" to date.take(7),
                "stats" to obj("activeStudents" to active.size, "present" to present, "absent" to active.size - present),
                "rows" to pageRows,
                "pagination" to pagination,
            )
        )
    }

    route("POST", "$PROVIDER/check_in_course_attendance") { call -> attendanceAction(call, checkOut = false) }
    route("POST", "$PROVIDER/check_out_course_attendance") { call -> attendanceAction(call, checkOut = true) }

    route("GET", "$PROVIDER/get_student_attendance_summary") { call ->
        val student = array("students").objects().firstOrNull {
            it.str("_id") == call.q("studentId") || it.str("linkedCustomerId") == call.q("customerId")
        } ?: return@route fail(404, "Student not found")
        val month = YearMonth.parse(call.q("month"))
        val today = LocalDate.now()
        val courses = subscriptionsOf(student).mapNotNull { sub ->
            array("courses").objects().firstOrNull { it.str("_id") == sub.str("courseId") }?.str("title")
        }
        val days = (1..month.lengthOfMonth()).map { month.atDay(it) }.filter { !it.isAfter(today) }
        val dayRows = days.map { day ->
            val records = recordsOf(student.str("_id"), day.toString())
            val sessions = records.mapIndexed { index, record -> session(record, index + 1) }
            val minutes = sessions.sumOf { it.get("durationMinutes").asInt }
            obj(
                "id" to "${student.str("_id")}-$day",
                "attendanceDate" to day.toString(),
                "courseTitles" to courses,
                "courseTitle" to courses.firstOrNull(),
                "firstCheckInAt" to records.firstOrNull()?.str("checkInAt"),
                "lastCheckOutAt" to records.lastOrNull()?.str("checkOutAt")?.ifEmpty { null },
                "totalDurationMinutes" to minutes,
                "sessionCount" to sessions.size,
                "status" to when {
                    records.isEmpty() -> "absent"
                    records.any { it.str("checkOutAt").isEmpty() } -> "open"
                    else -> "present"
                },
                "scheduled" to true,
                "sessions" to sessions,
            )
        }.reversed()
        val attended = dayRows.count { it.str("status") != "absent" }
        val (pageRows, pagination) = page(dayRows, call.int("page", 1), call.int("limit", 31))
        ok(
            obj(
                "success" to true,
                "message" to "Attendance summary",
                "month" to month.toString(),
                "student" to obj("customerId" to student.str("linkedCustomerId"), "name" to student.str("name"), "memberCode" to student.str("memberCode")),
                "stats" to obj(
                    "scheduledDays" to dayRows.size,
                    "attendedDays" to attended,
                    "absentDays" to dayRows.size - attended,
                    "openDays" to dayRows.count { it.str("status") == "open" },
                    "totalDurationMinutes" to dayRows.sumOf { it.get("totalDurationMinutes").asInt },
                    "recordedDays" to attended,
                ),
                "rows" to pageRows,
                "pagination" to pagination,
            )
        )
    }
}

private fun StubBackend.recordsOf(studentId: String, date: String): List<JsonObject> =
    array("attendance").objects().filter { it.str("studentId") == studentId && it.str("date") == date }
        .sortedBy { it.str("checkInAt") }

private fun minutesOf(record: JsonObject): Int {
    val start = record.str("checkInAt").takeIf { it.isNotEmpty() } ?: return 0
    val end = record.str("checkOutAt").takeIf { it.isNotEmpty() } ?: return 0
    return Duration.between(LocalDateTime.parse(start), LocalDateTime.parse(end)).toMinutes().toInt()
}

private fun session(record: JsonObject, sequence: Int) = obj(
    "id" to record.str("_id"),
    "checkInAt" to record.str("checkInAt"),
    "checkOutAt" to record.str("checkOutAt").ifEmpty { null },
    "durationMinutes" to minutesOf(record),
    "status" to if (record.str("checkOutAt").isEmpty()) "open" else "closed",
    "source" to "manual",
    "checkInSource" to "manual",
    "checkOutSource" to if (record.str("checkOutAt").isEmpty()) null else "manual",
    "sequence" to sequence,
)

/** One monitor row: the student's sessions on [date], their totals and the next action. */
private fun StubBackend.attendanceRow(student: JsonObject, date: String): JsonObject {
    val records = recordsOf(student.str("_id"), date)
    val open = records.any { it.str("checkOutAt").isEmpty() }
    val subscriptions = subscriptionsOf(student)
    val courses = subscriptions.mapNotNull { sub -> array("courses").objects().firstOrNull { it.str("_id") == sub.str("courseId") } }
    return obj(
        "id" to student.str("_id"),
        "student_id" to student.str("_id"),
        "studentId" to student.str("memberCode"),
        "studentName" to student.str("name"),
        "studentImage" to student.str("image"),
        "biometricSyncStatus" to syncStatusOf(student).ifEmpty { null },
        "customerId" to student.str("linkedCustomerId"),
        "branchIds" to (student.getAsJsonArray("branchIds") ?: com.google.gson.JsonArray()),
        "branchId" to student.getAsJsonArray("branchIds")?.firstOrNull()?.asString,
        "courseIds" to courses.map { it.str("_id") },
        "subscriptionIds" to subscriptions.map { it.str("_id") },
        "courseTitle" to courses.joinToString(", ") { it.str("title") },
        "checkInAt" to records.firstOrNull()?.str("checkInAt"),
        "checkOutAt" to records.lastOrNull()?.str("checkOutAt")?.ifEmpty { null },
        "durationMinutes" to records.sumOf { minutesOf(it) },
        "sessions" to records.mapIndexed { index, record -> session(record, index + 1) },
        "status" to if (records.isEmpty()) "absent" else "present",
        "action" to if (open) "check_out" else "check_in",
        "attendanceId" to records.lastOrNull()?.str("_id"),
        "sessionCount" to records.size,
    )
}

private fun StubBackend.attendanceAction(call: StubBackend.Call, checkOut: Boolean): StubBackend.Reply {
    val student = array("students").objects().firstOrNull { it.str("_id") == call.str("studentId") }
        ?: return fail(404, "Student not found")
    val date = call.str("date").ifBlank { LocalDate.now().toString() }
    val records = recordsOf(student.str("_id"), date)
    val open = records.firstOrNull { it.str("checkOutAt").isEmpty() }
    val now = LocalDate.parse(date).atTime(LocalTime.now().withNano(0)).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    val previous = if (records.isEmpty()) "absent" else "present"
    if (checkOut) {
        open ?: return fail(409, "Student is not checked in.")
        open.addProperty("checkOutAt", now)
    } else {
        if (open != null) return fail(409, "Student is already checked in.")
        array("attendance").add(obj("_id" to newId("att"), "studentId" to student.str("_id"), "date" to date, "checkInAt" to now, "checkOutAt" to null))
    }
    val row = attendanceRow(student, date)
    return ok(
        obj(
            "success" to true,
            "message" to if (checkOut) "Checked out ${student.str("name")}" else "Checked in ${student.str("name")}",
            "attendanceEvent" to obj(
                "accountTypeId" to call.str("accountTypeId"),
                "customerId" to student.str("linkedCustomerId"),
                "attendanceDate" to date,
                "branchId" to call.str("branchId").ifEmpty { null },
                "action" to if (checkOut) "check_out" else "check_in",
                "source" to "manual",
                "previousStatus" to previous,
                "nextStatus" to row.str("status"),
                "statsDelta" to obj("activeStudents" to 0, "present" to if (previous == "absent") 1 else 0, "absent" to if (previous == "absent") -1 else 0),
                "row" to row,
                "emittedAt" to now,
                "sessionCount" to row.get("sessionCount").asInt,
            ),
        )
    )
}
