/*
 * Student details jobs through MainActivity against the stand-in backend: the profile, the
 * attendance month, the fee schedules, the payment history with its receipts, recording a payment,
 * device sync and pay now; then the rules and error paths they rest on.
 */
package com.garvalin.attendance.ui.studentdetails

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.garvalin.attendance.AppTest
import com.google.gson.JsonPrimitive
import com.garvalin.attendance.stub.obj
import com.garvalin.attendance.stub.str
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Besides checking the screens, several tests read the backend's JSON after an action. The ids
 * stu-03, sub-03 and row-03-n belong to Kabir Das, as the pay_now/stu-03 URL checked below shows.
 */
class StudentDetailsTest : AppTest() {

    /**
     * This client calls backend URLs directly, outside the app. It reads or changes backend state
     * that the app then has to cope with.
     */
    private val http = OkHttpClient()

    /** Logs in, opens the students list and taps [name]; waits for the profile. */
    private fun openStudent(name: String) {
        logIn()
        compose.onNode(hasText("Students") and hasClickAction()).performClick()
        // Card texts starting "ID: SC" show that the students list has loaded.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("ID: SC", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // The scrollable node holding those cards is chosen, and scrolling to the name composes
        // that student's card in the lazy list.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("ID: SC", substring = true)))
            .performScrollToNode(hasText(name))
        compose.onNodeWithText(name).performClick()
        // "Contact Information" appears once the profile has loaded.
        waitForText("Contact Information")
    }

    /**
     * This is the details page's overflow menu, found by its content description.
     */
    private fun openMenuItem(label: String) {
        compose.onNode(hasContentDescription("More options")).performClick()
        compose.onNodeWithText(label).performClick()
    }

    /**
     * first throws NoSuchElementException when no student in the backend has that id.
     */
    private fun student(id: String) = backend.array("students").map { it.asJsonObject }.first { it.str("_id") == id }

    /**
     * This finds the subscription by id, then the fee row inside its paymentsData by id. Tests
     * read status and paymentType from the row.
     */
    private fun feeRow(subscriptionId: String, rowId: String) = backend.array("subscriptions").map { it.asJsonObject }
        .first { it.str("_id") == subscriptionId }.getAsJsonArray("paymentsData").map { it.asJsonObject }.first { it.str("_id") == rowId }

    /**
     * A PNG file starts with byte 0x89 followed by the ASCII letters PNG. The size check keeps an
     * empty or truncated output from passing.
     */
    private fun isPng(bytes: ByteArray) = bytes.size > 8 && bytes[0] == 0x89.toByte() && String(bytes, 1, 3) == "PNG"

    /**
     * This searches the view tree depth-first and returns the first WebView it finds, or null if
     * there is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * "dd" pads the day to two digits, unlike the attendance day list's "d" pattern.
     */
    private fun day(date: LocalDate) = date.format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.ENGLISH))

    private fun monthTitle(month: YearMonth) = month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))

    /** The seed's attendance for Aarav: today (still open), yesterday and the day before (70 minutes each). */
    private fun aaravStats(month: YearMonth): String {
        // Only the last three days that fall in the given month count. On the 1st of a month, the
        // current month holds just today, and the previous month holds the other two days.
        val days = (0L..2L).map { LocalDate.now().minusDays(it) }.filter { YearMonth.from(it) == month }
        // Today is still open, so it adds days but no minutes. Three days in one month give 1 × 0
        // + 2 × 70 = 140 minutes.
        val minutes = 70 * days.count { it != LocalDate.now() }
        // Examples: 140 minutes give "Recorded days: 3 • Total time: 2h 20m", and a month holding
        // only today gives "Recorded days: 1 • Total time: 0m".
        return "Recorded days: ${days.size} • Total time: " + if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"
    }

    @Test
    fun profileShowsTheStudentsDetailsAndBackReturnsToTheList() {
        openStudent("Aarav Nair")
        listOf(
            "+91 9000000001", "aarav@mail.test", "1 Park Street, Kochi",
            "Student Information", "2011-02-11", "B+", "Active",
            "Guardian of Aarav", "9700000001", "Father",
            "Emergency Contact", "Parent of Aarav", "9800000001",
            "Biometric Information", "101", "Synced", "Notes", "Seeded student",
        ).forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNode(hasContentDescription("Back")).performClick()
        waitForText("Students")
        // "Students" also shows during the transition, so the test also waits for the profile's
        // text to disappear.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Contact Information").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun attendanceTabShowsTheMonthAndStepsBetweenMonths() {
        openStudent("Aarav Nair")
        compose.onNodeWithText("Attendance").performClick()
        val now = YearMonth.now()
        waitForText(day(LocalDate.now()))
        compose.onNodeWithText(monthTitle(now)).assertExists()
        // Today's record has no check-out, so its Out time shows a dash.
        compose.onNodeWithText("In 07:01 AM • Out —").assertExists()
        compose.onNodeWithText(aaravStats(now)).assertExists()

        compose.onNodeWithText("Previous").performClick()
        // The previous month's last day is awaited as the sign that its rows have loaded.
        waitForText(day(now.minusMonths(1).atEndOfMonth()))
        compose.onNodeWithText(monthTitle(now.minusMonths(1))).assertExists()
        compose.onNodeWithText(aaravStats(now.minusMonths(1))).assertExists()

        compose.onNodeWithText("Next").performClick()
        waitForText(day(LocalDate.now()))
        // Next on the current month does not go on into a future month. The title stays the same,
        // and next month's title never appears.
        compose.onNodeWithText("Next").performClick()
        compose.waitForIdle()
        compose.onNodeWithText(monthTitle(now)).assertExists()
        compose.onNodeWithText(monthTitle(now.plusMonths(1))).assertDoesNotExist()

        // The title changes at once; each month's rows are awaited so that no load overlaps the next.
        compose.onNodeWithText("Previous").performClick()
        waitForText(monthTitle(now.minusMonths(1)))
        waitForText(day(now.minusMonths(1).atEndOfMonth()))
        compose.onNodeWithText("Previous").performClick()
        waitForText(monthTitle(now.minusMonths(2)))
        waitForText(day(now.minusMonths(2).atEndOfMonth()))
        compose.onNodeWithText("This Month").performClick()
        waitForText(day(LocalDate.now()))
        compose.onNodeWithText(aaravStats(now)).assertExists()

        // Two quick steps back, answered newest first: the month left behind does not come back.
        val held = mutableListOf<Runnable>()
        // withAppCalls hands each app call to held.add instead of running it. That lets the test
        // choose the order in which the two month loads complete.
        withAppCalls(held::add) {
            compose.onNodeWithText("Previous").performClick()
            compose.onNodeWithText("Previous").performClick()
            // waitForIdle inside the loop lets both clicks dispatch their loads until two are
            // held.
            compose.waitUntil(15_000) { compose.waitForIdle(); held.size == 2 }
            // The newer call, two months back, runs first and its rows appear. Then the older
            // one-month-back call runs.
            held.removeAt(1).run()
            waitForText(day(now.minusMonths(2).atEndOfMonth()))
            held.removeAt(0).run()
            compose.waitForIdle()
        }
        // The older reply arrives last but must not replace the two-months-back rows.
        compose.onNodeWithText(day(now.minusMonths(1).atEndOfMonth())).assertDoesNotExist()
        compose.onNodeWithText(day(now.minusMonths(2).atEndOfMonth())).assertExists()
    }

    @Test
    fun feesTabListsSchedulesNewestFirstAndCancelRemovesOne() {
        openStudent("Kabir Das")
        compose.onNodeWithText("Fees").performClick()
        waitForText("Month 3 Fee")
        val order = listOf("Month 3 Fee", "Month 2 Fee", "Month 1 Fee")
            .map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(order.sorted(), order)
        assertEquals(2, compose.onAllNodesWithText("Cancel Schedule").fetchSemanticsNodes().size)

        // The second Cancel Schedule button is used, and the removal of Month 2 Fee shows that it
        // belongs to that row.
        compose.onAllNodesWithText("Cancel Schedule")[1].performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Month 2 Fee").fetchSemanticsNodes().isEmpty() }
        waitForText("Month 3 Fee")
        // The backend must hold the row as cancelled, not only hide it on screen.
        assertEquals("cancelled", feeRow("sub-03", "row-03-2").str("status"))
    }

    @Test
    fun cancellingAScheduleTheServerRefusesShowsTheErrorAndKeepsIt() {
        openStudent("Kabir Das")
        compose.onNodeWithText("Fees").performClick()
        waitForText("Month 2 Fee")
        // Posting to Kabir's pay-now URL pays his due rows on the backend behind the app's back,
        // as the pay-now test shows. close() releases the response.
        http.newCall(Request.Builder().url(backend.baseUrl + "pay_now/stu-03").post(ByteArray(0).toRequestBody()).build()).execute().close()
        compose.onAllNodesWithText("Cancel Schedule")[1].performClick()
        // The app's cancel is refused, and the message shown includes the 409 status.
        waitForText("409", substring = true)
        compose.onNodeWithText("Month 2 Fee").assertExists()
        // The screen keeps Month 2 Fee, and the backend still has it as paid.
        assertEquals("paid", feeRow("sub-03", "row-03-2").str("status"))
    }

    @Test
    fun paymentsTabShowsHistorySearchesLoadsMoreAndRefreshes() {
        // These eleven payments for cust-01 get ids pay-extra-00 to pay-extra-10 and amounts 100
        // to 110, all dated today.
        repeat(11) { index ->
            backend.array("payments").add(
                obj(
                    "_id" to "pay-extra-%02d".format(index), "invoiceId" to "INV-90%02d".format(index), "customerId" to "cust-01",
                    "amount" to 100 + index, "paymentDate" to LocalDate.now().toString(), "paymentMethod" to "UPI",
                    "reference" to "", "status" to "completed",
                )
            )
        }
        openStudent("Aarav Nair")
        compose.onNodeWithText("Payments").performClick()
        waitForText("pay-extra-10")
        // Scrolling to the end asks for the second page; the oldest payment is on it.
        val list = compose.onNode(hasScrollToIndexAction())
        compose.waitUntil(15_000) { runCatching { list.performScrollToNode(hasText("pay-row-01-reg")) }.isSuccess }
        // The total is 14 with 11 added above, so Aarav had 3 payments before, among them
        // pay-row-01-reg, -1 and -2.
        waitForText("End of payment history • 14 records")

        compose.onNodeWithText("Search payment ID or invoice").performTextInput("pay-row-01-1")
        waitForText("End of payment history • 1 records")
        // The row must show the matched payment with its amount formatted with a thousands
        // separator.
        compose.onNode(hasText("pay-row-01-1") and hasText("₹1,500")).assertExists()
        compose.onNodeWithText("pay-row-01-2").assertDoesNotExist()

        // The search field now displays the typed text, so it is found by that text together with
        // its set-text action.
        compose.onNode(hasText("pay-row-01-1") and hasSetTextAction()).performTextClearance()
        waitForText("pay-extra-10")
        backend.array("payments").add(
            obj("_id" to "pay-new", "invoiceId" to "INV-9999", "customerId" to "cust-01", "amount" to 700,
                "paymentDate" to LocalDate.now().plusDays(1).toString(), "paymentMethod" to "Cash", "status" to "completed")
        )
        // Refresh fetches the history again, so a payment added to the backend after the first
        // load appears.
        compose.onNodeWithText("Refresh").performClick()
        waitForText("pay-new")
    }

    @Test
    fun tappingAPaymentShowsTheReceiptWhichSavesAndShares() {
        openStudent("Aarav Nair")
        compose.onNodeWithText("Payments").performClick()
        waitForText("pay-row-01-2")
        compose.onNodeWithText("pay-row-01-2").performClick()
        waitForText("Payment Receipt")

        val gallery = ByteArrayOutputStream()
        val resolver = shadowOf(context.contentResolver)
        // A stream is registered at the URI that the resolver's insert is expected to return. The
        // bytes the app writes after inserting land in gallery, where they can be checked.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery)
        compose.onNodeWithText("Save Receipt").performClick()
        compose.waitForIdle()
        // The last insert recorded by the shadow resolver carries the file name and MIME type the
        // app gave the image.
        val insert = resolver.insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Receipt_pay-row-01-2.png", insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertTrue(isPng(gallery.toByteArray()))
        assertEquals("Receipt saved to gallery", ShadowToast.getTextOfLatestToast())

        // The receipt is opened again from the history before sharing is tried.
        compose.onNodeWithText("pay-row-01-2").performClick()
        compose.onNodeWithText("Share").performClick()
        compose.waitForIdle()
        // Robolectric records the activity the app started. Sharing starts a chooser that wraps
        // the actual send intent.
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI comes from the app's FileProvider authority. The PNG behind it is written
        // under receipts in the cache directory.
        assertEquals("com.garvalin.attendance.fileprovider", stream.authority)
        assertTrue(isPng(File(context.cacheDir, "receipts/Receipt_pay-row-01-2.png").readBytes()))
    }

    @Test
    fun recordPaymentSheetRecordsTheChosenFeeAndRefusesABlankAmount() {
        openStudent("Kabir Das")
        compose.onNodeWithText("Payments").performClick()
        waitForText("pay-row-03-1")
        compose.onNodeWithText("New Payment").performClick()
        waitForText("Month 3 Fee")
        compose.onNodeWithText("Month 2 Fee").assertExists()
        // Clearing the prefilled amount and confirming must show a validation error. No record
        // request may reach the backend.
        compose.onNodeWithText("1200").performTextClearance()
        compose.onNodeWithText("Confirm").performScrollTo().performClick()
        waitForText("Enter a valid payment amount")
        assertTrue(backend.requests.none { it.endsWith("record_subscription_payment") })

        compose.onNode(hasText("Amount") and hasSetTextAction()).performTextInput("1200")
        compose.onNodeWithText("Confirm").performScrollTo().performClick()
        // The payments array reaching 18 entries is the sign that the backend has stored the new
        // payment.
        compose.waitUntil(15_000) { backend.array("payments").size() == 18 }
        val payment = backend.array("payments").last().asJsonObject
        waitForText(payment.str("_id"))
        // Only Month 2 Fee (row-03-2) becomes paid, and Month 3 stays pending.
        assertEquals("paid", feeRow("sub-03", "row-03-2").str("status"))
        assertEquals("pending", feeRow("sub-03", "row-03-3").str("status"))
        // The sheet closes once the payment is recorded.
        compose.onNodeWithText("Record a new payment").assertDoesNotExist()
    }

    @Test
    fun deviceSyncQueuesAStudentWithoutAProfileOnAndOffTheChosenDevice() {
        openStudent("Rohan Varma")
        openMenuItem("Sync Device")
        waitForText("Front desk scanner")
        compose.onNodeWithText("Front desk scanner").performClick()
        compose.onNodeWithText("Add to Device").performClick()
        waitForText("Sync queued for 1 student(s)")
        // Adding Rohan (stu-05) to a device marks his biometric profile as pending.
        assertEquals("pending", student("stu-05").getAsJsonObject("biometricProfile").str("syncStatus"))

        compose.onNodeWithText("Remove from Device").performClick()
        waitForText("Removal queued for 1 student(s)")
        // The sync queue must hold exactly two entries, the add followed by the removal.
        assertEquals(
            listOf("create_or_update", "delete_user"),
            backend.array("syncQueue").map { it.asJsonObject.str("action") },
        )
        // Each queued entry targets stu-05 alone.
        assertTrue(backend.array("syncQueue").all { it.asJsonObject.getAsJsonArray("studentIds").single().asString == "stu-05" })
    }

    @Test
    fun payNowOpensTheStudentsPageWhosePayRecordsTheDueFeesOnline() {
        openStudent("Kabir Das")
        openMenuItem("Pay Now")
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Close payment page")).fetchSemanticsNodes().isNotEmpty() }
        var url: String? = null
        // The WebView is found in the activity's view tree on the main thread. Its shadow reports
        // the URL it last loaded.
        scenario.onActivity { url = shadowOf(findWebView(it.window.decorView)!!).lastLoadedUrl }
        assertEquals(backend.baseUrl + "pay_now/stu-03", url)

        // The same URL fetched outside the app lists both of Kabir's due fees.
        val page = http.newCall(Request.Builder().url(url!!).build()).execute().use { it.body!!.string() }
        assertTrue(page.contains("Month 2 Fee") && page.contains("Month 3 Fee"))
        // Posting to the page pays both fees. The rows become paid with payment type Online.
        http.newCall(Request.Builder().url(url!!).post(ByteArray(0).toRequestBody()).build()).execute().use { assertEquals(200, it.code) }
        listOf("row-03-2", "row-03-3").forEach { row ->
            assertEquals("paid", feeRow("sub-03", row).str("status"))
            assertEquals("Online", feeRow("sub-03", row).str("paymentType"))
        }
        val payment = backend.array("payments").last().asJsonObject
        // A single payment of 2400 covers both 1200 fees.
        assertEquals(2400.0, payment.get("amount").asDouble, 0.001)
        assertTrue(payment.get("online").asBoolean)
    }

    @Test
    fun paymentSheetSumsTickedFeesAndRefusesAnAmountOverTheDueOrNoFee() {
        openStudent("Kabir Das")
        openMenuItem("Record Payment")
        waitForText("Month 3 Fee")
        // The sheet opens with Month 2 Fee ticked, so the amount is 1200. Ticking Month 3 as well
        // sums it to 2400.
        compose.onNodeWithText("1200").assertExists()
        compose.onNodeWithText("Month 3 Fee").performClick()
        compose.onNodeWithText("2400").performTextClearance()
        compose.onNode(hasText("Amount") and hasSetTextAction()).performTextInput("2500")
        compose.onNodeWithText("Confirm").performScrollTo().performClick()
        // 2500 is above the 2400 due, so Confirm is refused.
        waitForText("Payment cannot be greater than due amount")

        // Unticking Month 2 recalculates the amount from the remaining tick to 1200, replacing the
        // typed 2500. Unticking Month 3 then leaves nothing ticked.
        compose.onNodeWithText("Month 2 Fee").performClick()
        compose.onNodeWithText("1200").assertExists()
        compose.onNodeWithText("Month 3 Fee").performClick()
        compose.onNodeWithText("Confirm").performScrollTo().performClick()
        waitForText("Please select at least one fee schedule.")
        // Neither refusal sent a record request to the backend.
        assertTrue(backend.requests.none { it.endsWith("record_subscription_payment") })
    }

    @Test
    fun studentWithoutSubscriptionGetsNoFeesAndNoPaymentSheet() {
        // Neither has a member code, and searching Zoya's name finds the other's fee rows.
        student("stu-08").addProperty("memberCode", "")
        student("stu-07").addProperty("memberCode", "")
        student("stu-07").addProperty("name", "Zoya Khan Menon")
        openStudent("Zoya Khan")
        compose.onNodeWithText("Fees").performClick()
        waitForText("No subscription found for this student.")
        // The report requests made so far are counted, so the wait below sees the one that Refresh
        // adds.
        val searches = backend.requests.count { it.endsWith("/get_student_monthly_payment_report") }
        compose.onNodeWithText("Refresh").performClick()
        compose.waitUntil(15_000) { backend.requests.count { it.endsWith("/get_student_monthly_payment_report") } > searches }
        // assertIsEnabled throws while Refresh is disabled. runCatching makes the wait poll until
        // the reload has finished.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("Refresh").assertIsEnabled() }.isSuccess }
        openMenuItem("Record Payment")
        waitForText("No course found for this student.")
        // With no course, Confirm stays disabled.
        compose.onNodeWithText("Confirm").assertIsNotEnabled()
    }

    @Test
    fun paymentsLoadErrorShowsRetryWhichReloads() {
        // A bare string among the payment objects makes the payments load fail. remove takes the
        // same element out again before Retry.
        val broken = JsonPrimitive("broken")
        backend.array("payments").add(broken)
        openStudent("Aarav Nair")
        compose.onNodeWithText("Payments").performClick()
        waitForText("Unable to load payments")
        compose.onNodeWithText("Payments server error.").assertExists()
        backend.array("payments").remove(broken)
        compose.onNodeWithText("Retry").performClick()
        waitForText("pay-row-01-2")
    }

    @Test
    fun deviceSyncWithoutDevicesAsksForOneAndRetryLoadsThem() {
        val setups = backend.data.remove("deviceSetups")
        openStudent("Aarav Nair")
        openMenuItem("Sync Device")
        waitForText("No biometric devices found.")
        compose.onNodeWithText("Add to Device").performClick()
        waitForText("Select a biometric device.")
        // Without a chosen device, Add to Device shows the prompt and sends no queue-sync request.
        assertTrue(backend.requests.none { it.endsWith("queue-sync") })

        // The device setups are put back, so Retry's reload finds the scanner.
        backend.data.add("deviceSetups", setups)
        compose.onNodeWithText("Retry").performClick()
        waitForText("Front desk scanner")
    }
}
