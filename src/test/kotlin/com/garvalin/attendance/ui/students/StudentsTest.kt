/*
 * Students jobs through MainActivity against the stand-in backend: the list (stats, search, load
 * more, pull to refresh, retries, photo preview), the filters, adding a student with a photo and a
 * course, and editing a student.
 */
package com.garvalin.attendance.ui.students

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.garvalin.attendance.AppTest
import com.garvalin.attendance.stub.objects
import com.garvalin.attendance.stub.str
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.net.URL
import java.time.LocalDate

class StudentsTest : AppTest() {

    /**
     * Takes the same backend lock that the tests hold when they change the data, so a read never
     * lands between half-made edits from the test itself.
     */
    private fun students(): List<JsonObject> = synchronized(backend) { backend.data.getAsJsonArray("students").objects() }

    /**
     * first throws when no student has that member code, so a missing student fails the test at
     * the lookup rather than at a later assertion.
     */
    private fun student(memberCode: String) = students().first { it.str("memberCode") == memberCode }

    /** Adds a copy of the first seeded student under a new id, name and member code. */
    private fun seedStudent(id: String, name: String, memberCode: String, admissionDate: String) = synchronized(backend) {
        // deepCopy keeps the nested educationProfile separate, so setting the copy's admissionDate
        // leaves the first seeded student unchanged; an empty students array would make index 0
        // throw.
        val copy = backend.data.getAsJsonArray("students")[0].asJsonObject.deepCopy()
        copy.addProperty("_id", id)
        copy.addProperty("name", name)
        copy.addProperty("memberCode", memberCode)
        // The contact is 91 followed by the code's digits padded to eight, so SX001 gives digits
        // 001, padded 00000001, and contact 9100000001; codes with different digits get different
        // numbers.
        copy.addProperty("contact", "91" + memberCode.filter { it.isDigit() }.padStart(8, '0'))
        copy.getAsJsonObject("educationProfile").addProperty("admissionDate", admissionDate)
        backend.data.getAsJsonArray("students").add(copy)
    }

    /**
     * Matches on the end of each recorded request, so the same path counts whatever base URL comes
     * in front of it.
     */
    private fun requestCount(path: String) = backend.requests.count { it.endsWith(path) }

    /**
     * The lazy list is found as the node that can scroll to an index; this only works while
     * exactly one such node is on screen, which is true of both the student list and the filter
     * screen.
     */
    private fun list(): SemanticsNodeInteraction = compose.onNode(hasScrollToIndexAction())

    /** Scrolls the lazy list until a node with [text] is composed, waiting for it to arrive. */
    private fun scrollListTo(text: String) {
        // performScrollToNode throws while no item carries the text, for example before the next
        // page has arrived, and runCatching turns that into another try until the 15 second limit.
        compose.waitUntil(15_000) { runCatching { list().performScrollToNode(hasText(text)) }.isSuccess }
    }

    private fun waitForNoText(text: String) {
        // onAllNodesWithText matches whole texts by default, so a longer text that merely contains
        // this one does not keep the wait going.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    }

    /** Waits until the list holds exactly the students named (one Edit action per row). */
    private fun waitForRows(vararg names: String) {
        // Each row has one Edit action, so the count of Edit nodes stands for the row count; both
        // conditions must hold, so extra rows or a missing name keep the wait going.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Edit").fetchSemanticsNodes().size == names.size &&
                names.all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /**
     * hasClickAction singles out the navigation entry among nodes that also read Students; Zoya
     * Khan showing up is taken as the sign that the first page has loaded.
     */
    private fun openStudents() {
        logIn()
        compose.onNode(hasText("Students") and hasClickAction()).performClick()
        waitForText("Zoya Khan")
    }

    private fun openMenuItem(label: String) {
        compose.onNodeWithContentDescription("Student options").performClick()
        compose.onNodeWithText(label).performClick()
    }

    /**
     * Waiting until Select option is gone makes sure the picker has closed before the next field
     * is tapped.
     */
    private fun pickOption(field: String, option: String) {
        compose.onNodeWithText(field).performClick()
        waitForText(option)
        compose.onNodeWithText(option).performClick()
        waitForNoText("Select option")
    }

    private fun chooseInFilters(text: String) {
        // The filter choices can sit below the fold, so the scroll comes first; the click then
        // goes to the clickable match, since the same text can also appear in a label.
        list().performScrollToNode(hasText(text))
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    /**
     * Requiring a set-text action picks the input whose label is this text, and the scroll brings
     * it on screen before text is typed or checked.
     */
    private fun field(label: String): SemanticsNodeInteraction =
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo()

    @Test
    fun listShowsStatsSearchesLoadsMoreRefreshesAndPreviewsPhotos() {
        (1..4).forEach { seedStudent("stu-x$it", "Extra Student $it", "SX00$it", "2020-01-0$it") }
        // Gives Zoya a photo URL on the backend, which is what makes the Photo of Zoya Khan
        // preview available.
        synchronized(backend) { student("SC008").addProperty("image", backend.baseUrl + "files/photos/zoya.jpg") }
        openStudents()
        compose.onNodeWithText("Total").assertExists()
        // The eight seeded students (the duplicate test counts them) plus the four copies make the
        // 12.
        compose.onNodeWithText("12").assertExists()
        compose.onNodeWithText("11").assertExists()

        compose.onNodeWithContentDescription("Photo of Zoya Khan").performClick()
        waitForText("Profile photo")
        compose.onNodeWithContentDescription("Close image preview").performClick()
        waitForNoText("Profile photo")

        scrollListTo("Load more")
        compose.onNodeWithText("Load more").performClick()
        scrollListTo("Extra Student 1")
        // After one Load more the footer counts all 12, so the first page held fewer than 12 and
        // the second brought the rest.
        scrollListTo("Showing 12 of 12 students")

        // This student is added after the list has loaded, so it can only show up through the pull
        // to refresh below.
        seedStudent("stu-new", "Fresh Joiner", "SC050", LocalDate.now().toString())
        // The swipe is done from the top of the list, since a pull to refresh only fires there.
        list().performScrollToIndex(0)
        list().performTouchInput { swipeDown() }
        waitForText("Fresh Joiner")

        // The search field is the only editable node on the list screen; SC003 narrows the rows to
        // Kabir Das alone.
        compose.onNode(hasSetTextAction()).performTextInput("SC003")
        waitForRows("Kabir Das")
    }

    @Test
    fun refreshWhileASearchLoadsRunsAndShowsTheSearchedStudents() {
        openStudents()
        val held = mutableListOf<Runnable>()
        withAppCalls(held::add) {
            compose.onNode(hasSetTextAction()).performTextInput("SC003")
            // Runnables passed to held are run only at the end of the block, so this waits until
            // the search load is parked; waitForIdle inside the wait lets Compose handle the typed
            // text first.
            compose.waitUntil(15_000) { compose.waitForIdle(); held.size == 1 }
            list().performTouchInput { swipeDown() }
            compose.waitUntil(15_000) { compose.waitForIdle(); held.size == 2 }
            // Held calls run oldest first, and a call that queues another is picked up because the
            // loop checks the list again each time.
            while (held.isNotEmpty()) held.removeAt(0).run()
        }
        waitForRows("Kabir Das")
    }

    @Test
    fun failedLoadsOfferRetryForTheListAndForMore() {
        (1..4).forEach { seedStudent("stu-x$it", "Extra Student $it", "SX00$it", "2020-01-0$it") }
        logIn()
        // A plain string among the student objects makes the list request fail, as the Retry wait
        // shows; removing it lets the retry succeed.
        val broken = JsonPrimitive("broken")
        synchronized(backend) { backend.data.getAsJsonArray("students").add(broken) }
        compose.onNode(hasText("Students") and hasClickAction()).performClick()
        waitForText("Retry")
        synchronized(backend) { backend.data.getAsJsonArray("students").remove(broken) }
        compose.onNodeWithText("Retry").performClick()
        waitForText("Zoya Khan")

        scrollListTo("Load more")
        // It is added back only once the first page is on screen, so the failure hits the
        // load-more request, which offers its own Try again.
        synchronized(backend) { backend.data.getAsJsonArray("students").add(broken) }
        compose.onNodeWithText("Load more").performClick()
        scrollListTo("Try again")
        synchronized(backend) { backend.data.getAsJsonArray("students").remove(broken) }
        compose.onNodeWithText("Try again").performClick()
        scrollListTo("Extra Student 1")
    }

    @Test
    fun filtersNarrowTheListByCourseBranchDivisionGenderAndStatus() {
        openStudents()
        openMenuItem("Filter Students")
        waitForText("Student Filters")
        pickOption("All courses", "Guitar")
        compose.onNodeWithText("All branches").performClick()
        // Both conditions must hold: after Guitar is chosen, the branch options have to show Kochi
        // Main and no longer offer Aluva.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Aluva").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Kochi Main").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Kochi Main").performClick()
        waitForNoText("Select option")
        compose.onNodeWithText("All divisions").performClick()
        waitForText("Morning")
        assertTrue(compose.onAllNodesWithText("Beginners").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Evening").performClick()
        waitForNoText("Select option")
        chooseInFilters("Female")
        chooseInFilters("Active")
        // Five choices were made (course, branch, division, gender and status), so the button
        // reads Apply filters (5).
        compose.onNodeWithText("Apply filters (5)").performClick()

        waitForRows("Meera Iyer")
        // Opening the filters again must still show the applied choices and count.
        openMenuItem("Filter Students")
        waitForText("Apply filters (5)")
        compose.onNodeWithText("Guitar").assertExists()
        compose.onNodeWithText("Evening").assertExists()
    }

    @Test
    fun backKeepsTheAppliedFiltersAndResetClearsThem() {
        openStudents()
        openMenuItem("Filter Students")
        waitForText("Student Filters")
        chooseInFilters("Pending")
        chooseInFilters("Present")
        compose.onNodeWithText("Apply filters (2)").performClick()
        waitForRows("Aarav Nair", "Meera Iyer")

        // The list requests are counted before Back; the count must be the same afterwards, so
        // leaving the filters without applying does not reload the list.
        val loads = requestCount("/get_students")
        openMenuItem("Filter Students")
        chooseInFilters("Male")
        // Male added to the two applied choices gives three, but only on the screen; Back throws
        // it away, and the filters reopen at two.
        compose.onNodeWithText("Apply filters (3)").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        waitForRows("Aarav Nair", "Meera Iyer")
        assertEquals(loads, requestCount("/get_students"))

        openMenuItem("Filter Students")
        waitForText("Apply filters (2)")
        // Zoya Khan was not among the filtered rows, so her showing up again means Reset reloaded
        // the full list.
        compose.onNodeWithText("Reset").performClick()
        waitForText("Zoya Khan")
        openMenuItem("Filter Students")
        waitForText("Apply filters")
        compose.onNodeWithText("Apply filters").assertExists()
    }

    @Test
    fun addStudentWithPhotoAndCourseCreatesStudentAndSubscription() {
        openStudents()
        openMenuItem("Add Student")
        waitForText("Choose photo")

        val photo = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        val admitted = LocalDate.now().minusDays(3)
        val start = LocalDate.now().plusDays(2)
        compose.onNodeWithText("Choose photo").performClick()
        // Acts as the photo picker: it takes the activity that Choose photo started for a result,
        // registers a content URI whose stream yields the eight bytes, and returns that URI with
        // RESULT_OK.
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult
            val uri = Uri.parse("content://picker.test/photo/1")
            shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(photo))
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitForText("Change photo")

        field("Name").performTextInput("Nila Joseph")
        field("Member code").performTextInput("SC100")
        compose.onNodeWithText("Female").performClick()
        field("Phone number").performTextInput("9123456780")
        field("Registered date (yyyy-MM-dd)").performTextReplacement(admitted.toString())
        waitForText("Select course")
        compose.onNodeWithText("Select course").performScrollTo().performClick()
        compose.onNodeWithText("Guitar").performClick()
        // Slashes instead of dashes make the start date fail to parse as yyyy-MM-dd.
        field("Start date (yyyy-MM-dd)").performTextReplacement(start.toString().replace('-', '/'))
        field("Registration fee").performTextReplacement("250")
        field("Fee per month").performTextReplacement("1000")
        field("Duration (months)").performTextReplacement("3")
        compose.onNodeWithText("Save student").performScrollTo().performClick()
        // The student is created before the start date is read; saving again only enrolls it.
        waitForText("Invalid start date.")
        field("Start date (yyyy-MM-dd)").performTextReplacement(start.toString())
        compose.onNodeWithText("Save student").performScrollTo().performClick()

        waitForNoText("Save student")
        waitForText("Nila Joseph")
        // One create call after two saves shows that the second save only added the subscription.
        assertEquals(1, requestCount("/create_student"))
        val created = student("SC100")
        assertEquals("9123456780", created.str("contact"))
        val profile = created.getAsJsonObject("educationProfile")
        assertEquals("Female", profile.str("gender"))
        assertEquals(admitted.toString(), profile.str("admissionDate"))
        // Downloads the image URL the backend stored and checks it against the picked bytes, so
        // the photo was uploaded unchanged.
        assertArrayEquals(photo, URL(created.str("image")).readBytes())

        val subscription = synchronized(backend) {
            backend.data.getAsJsonArray("subscriptions").objects().single { it.str("studentId") == created.str("_id") }
        }
        assertEquals("course-guitar", subscription.str("courseId"))
        assertEquals(created.str("linkedCustomerId"), subscription.str("customerId"))
        val rows = subscription.getAsJsonArray("paymentsData").objects()
        // Duration 3 gives three rows: the first month also carries the registration fee, 1000 +
        // 250 = 1250, and the other two are 1000 each.
        assertEquals(listOf(1250.0, 1000.0, 1000.0), rows.map { it.get("amount").asDouble })
        // The due dates are the start date and the next two months from it.
        assertEquals((0L..2L).map { start.plusMonths(it).toString() }, rows.map { it.str("dueDate") })
    }

    @Test
    fun saveIsRefusedForAnEmptyNameAndForADuplicateMemberCode() {
        openStudents()
        openMenuItem("Add Student")
        waitForText("Choose photo")
        compose.onNodeWithText("Save student").performScrollTo().performClick()
        waitForText("Enter student name.")
        // An empty name is refused before any request goes out.
        assertEquals(0, requestCount("/create_student"))

        field("Name").performTextInput("Copy Cat")
        field("Member code").performTextInput("SC001")
        compose.onNodeWithText("Male").performClick()
        field("Phone number").performTextInput("9123456781")
        waitForText("Select course")
        compose.onNodeWithText("Select course").performScrollTo().performClick()
        compose.onNodeWithText("Chess").performClick()
        compose.onNodeWithText("Save student").performScrollTo().performClick()
        waitForText("A student with this member code already exists.", substring = true)
        // The duplicate member code is sent once and refused, no subscription is created, and the
        // student count stays at the eight seeded.
        assertEquals(1, requestCount("/create_student"))
        assertEquals(0, requestCount("/create_subscription"))
        assertEquals(8, students().size)
    }

    @Test
    fun editedStudentShowsInTheListAndDetails() {
        openStudents()
        // The first Edit belongs to Zoya Khan, as the asserted name and phone show.
        compose.onAllNodesWithText("Edit")[0].performClick()
        waitForText("Edit Student")
        field("Name").assert(hasText("Zoya Khan"))
        field("Phone number").assert(hasText("9000000008"))

        field("Name").performTextReplacement("Zoya Khan Rao")
        // Aarav's number: the course is subscribed, then the update is refused; the retry only updates.
        field("Phone number").performTextReplacement("9000000001")
        waitForText("Select course")
        compose.onNodeWithText("Select course").performScrollTo().performClick()
        compose.onNodeWithText("Chess").performClick()
        compose.onNodeWithText("Update student").performScrollTo().performClick()
        waitForText("HTTP 409", substring = true)
        field("Phone number").performTextReplacement("9711111111")
        compose.onNodeWithText("Update student").performScrollTo().performClick()

        waitForNoText("Update student")
        waitForText("Zoya Khan Rao")
        val updated = student("SC008")
        assertEquals("Zoya Khan Rao", updated.str("name"))
        // Email, guardian, division and branch are not on the form, yet they must survive the
        // update unchanged.
        assertEquals("zoya@mail.test", updated.str("email"))
        assertEquals("Guardian of Zoya", updated.getAsJsonObject("educationProfile").str("guardianName"))
        assertEquals("Evening", updated.str("division"))
        assertEquals(listOf("branch-kochi"), updated.getAsJsonArray("branchIds").map { it.asString })
        val subscription = synchronized(backend) {
            // single throws if there are two matching subscriptions, so the retry after the 409
            // did not subscribe Zoya again.
            backend.data.getAsJsonArray("subscriptions").objects().single { it.str("studentId") == "stu-08" }
        }
        assertEquals("course-chess", subscription.str("courseId"))

        compose.onNodeWithText("Zoya Khan Rao").performClick()
        // The details screen shows the saved number with the +91 prefix.
        waitForText("+91 9711111111")
    }
}
