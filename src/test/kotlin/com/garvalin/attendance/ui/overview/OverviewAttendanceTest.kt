/*
 * Overview and attendance jobs through MainActivity, logged in, against the stand-in backend: the
 * overview counts with refresh and retry, the attendance day list with its date steps, search,
 * load more, check-in and check-out, and a date change while a load is still running.
 */
package com.garvalin.attendance.ui.overview

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.garvalin.attendance.AppTest
import com.garvalin.attendance.stub.obj
import com.garvalin.attendance.stub.objects
import com.garvalin.attendance.stub.str
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Expected numbers are worked out from the backend's JSON at the moment of each check instead of
 * being fixed in the test. Reads and edits of that JSON hold synchronized(backend), so they do not
 * interleave with other holders of that lock.
 */
class OverviewAttendanceTest : AppTest() {

    /**
     * This is read once when the test object is built. Every date step and every expected count
     * below is relative to it.
     */
    private val today: LocalDate = LocalDate.now()

    private fun activeStudents(): List<JsonObject> = synchronized(backend) {
        backend.array("students").objects().filter { it.str("status") == "active" }
    }

    /**
     * Dates are compared as ISO strings, because LocalDate.toString gives the yyyy-MM-dd form that
     * the records store.
     */
    private fun recordsOn(student: JsonObject, date: LocalDate): List<JsonObject> = synchronized(backend) {
        backend.array("attendance").objects().filter { it.str("studentId") == student.str("_id") && it.str("date") == date.toString() }
    }

    /**
     * A student counts once however many records they have that day. Records of inactive students
     * are ignored, matching the Active stat they are compared with.
     */
    private fun presentOn(date: LocalDate) = activeStudents().count { recordsOn(it, date).isNotEmpty() }

    /**
     * The record is dated today with check-in at 06:00. Passing null for checkOutAt leaves the
     * student checked in.
     */
    private fun addRecord(student: JsonObject, checkOutAt: String?) = synchronized(backend) {
        backend.array("attendance").add(
            obj("_id" to backend.newId("att"), "studentId" to student.str("_id"), "date" to today.toString(), "checkInAt" to "${today}T06:00:00", "checkOutAt" to checkOutAt)
        )
    }

    /**
     * This holds the removed students array between breakStudents and restoreStudents.
     */
    private var savedStudents: JsonElement? = null

    /** Makes every students and attendance request answer 500 until [restoreStudents]. */
    private fun breakStudents() = synchronized(backend) {
        // The array that remove returns is kept, so restoreStudents can put the same students
        // back.
        savedStudents = backend.data.remove("students")
        backend.data.addProperty("students", "unavailable")
    }

    /**
     * This must follow breakStudents, since it puts back whatever savedStudents holds in place of
     * the "unavailable" value.
     */
    private fun restoreStudents() = synchronized(backend) { backend.data.add("students", savedStudents) }

    private fun waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 15_000) {
        // The lambda succeeds once one matching node exists. After the timeout, waitUntil throws
        // and the test fails.
        compose.waitUntil(timeoutMillis) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A stat shown as one merged node: its label and its value. */
    private fun stat(label: String, value: Any) = hasText(label) and hasText(value.toString())

    /** Scrolls the list to [matcher], waiting for a reply that is still on its way to bring it. */
    private fun scrollTo(matcher: SemanticsMatcher) {
        compose.waitUntil(15_000) {
            // performScrollToNode throws while no child matches yet. runCatching turns that into
            // false, so waitUntil keeps retrying until the reply adds the item or 15 seconds pass.
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.isSuccess
        }
    }

    /** The action button inside one student's card. */
    private fun actionOf(name: String, label: String) = hasText(label) and hasClickAction() and hasParent(hasAnyDescendant(hasText(name)))

    /**
     * Locale.ENGLISH keeps the day and month abbreviations independent of the JVM's default
     * locale. "d" leaves single-digit days unpadded.
     */
    private fun dateText(date: LocalDate) = date.format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH))

    /**
     * The input is an ISO local date-time. Its time part 06:00:00 becomes "06:00 AM", and 18:30:00
     * would become "06:30 PM".
     */
    private fun timeText(value: String) = LocalDateTime.parse(value).format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH))

    /** "In … · Out …" of a student present on [date] and absent on [other], which tells the two days apart. */
    private fun timesOnlyOn(date: LocalDate, other: LocalDate): String {
        // first throws NoSuchElementException if no active student is present on date and absent
        // on other. The test then fails before any row lookup.
        val student = activeStudents().first { recordsOn(it, date).isNotEmpty() && recordsOn(it, other).isEmpty() }
        val record = recordsOn(student, date).first()
        return "In ${timeText(record.str("checkInAt"))} · Out ${timeText(record.str("checkOutAt"))}"
    }

    private fun openAttendance() {
        logIn()
        // The matcher requires a click action, so it picks the clickable Attendance tab.
        compose.onNode(hasText("Attendance") and hasClickAction()).performClick()
        // The "Showing …" summary appears once the day list has loaded its first page.
        waitFor(hasText("Showing", substring = true))
    }

    private fun search(text: String) {
        // The field is cleared first, so a second search replaces the earlier text instead of
        // adding to it.
        compose.onNodeWithText("Search by name or member code").performTextClearance()
        compose.onNodeWithText("Search by name or member code").performTextInput(text)
    }

    @Test
    fun overviewShowsTodaysCountsAndRefreshReloadsThem() {
        logIn()
        val all = synchronized(backend) { backend.array("students").objects() }
        val active = activeStudents()
        val present = presentOn(today)
        // Students without a biometricProfile object give null here and count as neither synced
        // nor failed.
        val synced = all.count { (it.get("biometricProfile") as? JsonObject)?.str("syncStatus") == "synced" }
        val failed = all.count { (it.get("biometricProfile") as? JsonObject)?.str("syncStatus") == "failed" }
        waitFor(stat("Total students", all.size))
        compose.onNode(stat("Active students", active.size)).assertExists()
        compose.onNode(stat("Present", present)).assertExists()
        compose.onNode(stat("Absent", active.size - present)).assertExists()
        // Integer division rounds the percentage down. For example, 3 present of 8 active gives
        // 300 / 8 = 37, so "37%". It needs at least one active student.
        compose.onNode(stat("Attendance", "${present * 100 / active.size}%")).assertExists()
        scrollTo(stat("Synced", synced))
        scrollTo(stat("Failed", failed))
        // Pending is the active count minus the synced and failed counts taken over all students.
        scrollTo(stat("Pending", active.size - synced - failed))
        active.take(5).forEach { scrollTo(hasText(it.str("name"))) }

        // first needs an active student with no record today. Adding one for them with no
        // check-out raises Present by one and lowers Absent by one once Refresh reloads.
        addRecord(active.first { recordsOn(it, today).isEmpty() }, checkOutAt = null)
        compose.onNodeWithText("Refresh").performClick()
        // The list was scrolled down by the checks above, so it goes back to index 0, where the
        // counts sit.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        waitFor(stat("Present", present + 1))
        compose.onNode(stat("Absent", active.size - present - 1)).assertExists()
    }

    @Test
    fun overviewRetryAfterAFailedLoadLoadsTheCounts() {
        // The students data is broken before logIn, so the overview's first load already fails and
        // shows the error.
        breakStudents()
        logIn()
        waitForText("Attendance server error.")
        restoreStudents()
        compose.onNodeWithText("Retry").performClick()
        waitFor(stat("Active students", activeStudents().size))
        waitFor(stat("Present", presentOn(today)))
        // After the retry succeeds, the earlier error text must be gone, not just joined by the
        // counts.
        assertTrue(compose.onAllNodes(hasText("Attendance server error.")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun attendanceDayListFollowsPreviousNextAndToday() {
        openAttendance()
        val active = activeStudents().size
        waitForText(dateText(today))
        compose.onNode(stat("Active", active)).assertExists()
        compose.onNode(stat("Present", presentOn(today))).assertExists()
        // On today, Next is disabled, so the day list cannot step into the future.
        compose.onNodeWithText("Next").assertIsNotEnabled()

        compose.onNodeWithText("Previous").performClick()
        compose.onNodeWithText("Previous").performClick()
        val twoDaysAgo = today.minusDays(2)
        waitForText(dateText(twoDaysAgo))
        waitFor(stat("Present", presentOn(twoDaysAgo)))
        // Yesterday is passed as other, so the row found can only come from the two-days-ago list
        // and not from a day shown earlier.
        scrollTo(hasText(timesOnlyOn(twoDaysAgo, today.minusDays(1)), substring = true))

        // Next becomes enabled once the shown day is before today, and it steps forward one day.
        compose.onNodeWithText("Next").assertIsEnabled().performClick()
        val yesterday = today.minusDays(1)
        waitForText(dateText(yesterday))
        waitFor(stat("Present", presentOn(yesterday)))
        // The check uses the reverse pair, so the yesterday row is one that the two-days-ago list
        // did not have.
        scrollTo(hasText(timesOnlyOn(yesterday, twoDaysAgo), substring = true))

        // Today jumps straight back from yesterday. The disabled Next confirms that the list is on
        // today again.
        compose.onNodeWithText("Today").performClick()
        waitForText(dateText(today))
        waitFor(stat("Present", presentOn(today)))
        compose.onNodeWithText("Next").assertIsNotEnabled()
    }

    @Test
    fun searchNarrowsTheList() {
        openAttendance()
        val byName = activeStudents().last()
        // The name is typed in lowercase, so a match shows that search ignores case. "1 of 1"
        // needs this name to be unique among the listed students.
        search(byName.str("name").lowercase())
        waitForText("Showing 1 of 1 students")
        compose.onNodeWithText(byName.str("name")).assertExists()
    }

    @Test
    fun loadMoreAppendsTheNextPageAndAFailedPageOffersTryAgain() {
        // Ten extra active students make the list longer than one page. The wait for "Showing 10
        // of $total" takes 10 as the first page's size.
        synchronized(backend) {
            (1..10).forEach { i ->
                backend.array("students").add(obj("_id" to "stu-extra-$i", "name" to "Extra Student $i", "memberCode" to "EX$i", "status" to "active"))
            }
        }
        val total = activeStudents().size
        openAttendance()
        waitForText("Showing 10 of $total students")

        // The backend is broken only after the first page has loaded, so the failure is the Load
        // more request alone.
        breakStudents()
        scrollTo(hasText("Load more"))
        compose.onNodeWithText("Load more").performClick()
        waitForText("Attendance server error.")
        restoreStudents()
        compose.onNodeWithText("Try again").performClick()
        scrollTo(hasText("Extra Student 10"))
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Two pages of 10 show at most 20. For example, 16 active students give "Showing 16 of 16
        // students", and 25 give "Showing 20 of 25 students".
        waitForText("Showing ${minOf(20, total)} of $total students")
    }

    @Test
    fun checkInThenCheckOutChangesTheRowAndARepeatedCheckInIsRefused() {
        openAttendance()
        // The destructuring needs at least two active students without a record today. The first
        // two such students are taken.
        val (first, second) = activeStudents().filter { recordsOn(it, today).isEmpty() }
        val name = first.str("name")

        scrollTo(hasText(name))
        compose.onNode(actionOf(name, "Check in")).performClick()
        waitForText("$name checked in.")
        // After check-in, the same row's button turns into Check out, found by the row's name.
        waitFor(actionOf(name, "Check out"))
        assertEquals("", recordsOn(first, today).single().str("checkOutAt"))

        compose.onNode(actionOf(name, "Check out")).performClick()
        waitForText("$name checked out.")
        waitFor(actionOf(name, "Check in"))
        // Checking out fills the record's check-out time, and the backend still holds a single
        // record for the day.
        assertTrue(recordsOn(first, today).single().str("checkOutAt").isNotEmpty())

        // Checked in elsewhere since the list loaded: the row still offers Check in.
        val other = second.str("name")
        addRecord(second, checkOutAt = null)
        scrollTo(hasText(other))
        compose.onNode(actionOf(other, "Check in")).performClick()
        waitForText("Attendance was already recorded.")
        // The refused check-in added no record, so the backend still holds only the one added
        // directly above.
        assertEquals(1, recordsOn(second, today).size)
    }

    @Test
    fun changingTheDateWhileALoadRunsLoadsTheNewDate() {
        openAttendance()
        val twoDaysAgo = today.minusDays(2)
        // Holding the stand-in's lock keeps both loads waiting for their answers.
        synchronized(backend) {
            compose.onNodeWithText("Previous").performClick()
            compose.onNodeWithText("Previous").performClick()
        }
        // The final day must be two days ago, not the intermediate one. The last load's answer is
        // the one kept.
        waitForText(dateText(twoDaysAgo))
        waitFor(stat("Present", presentOn(twoDaysAgo)))
        // Yesterday is passed as other, so these rows cannot be left over from the intermediate
        // day's load.
        scrollTo(hasText(timesOnlyOn(twoDaysAgo, today.minusDays(1)), substring = true))
    }
}
