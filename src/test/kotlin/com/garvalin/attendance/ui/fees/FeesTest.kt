/*
 * Fees tab jobs through MainActivity against the stand-in backend: the month's list, offline and
 * online payments, fee schedules, deleting an entry, printing the month's refunds and recording a
 * payment from the students list.
 */
package com.garvalin.attendance.ui.fees

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garvalin.attendance.AppTest
import com.garvalin.attendance.stub.num
import com.garvalin.attendance.stub.obj
import com.garvalin.attendance.stub.objects
import com.garvalin.attendance.stub.str
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.IdentityHashMap
import java.util.Locale

/** Keeps what the app hands to Android's print service, which keeps no record under Robolectric. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs += printJobName to documentAdapter
        return null
    }

    companion object {
        /**
         * Held in the companion, so it outlives a single test in the same process; a test that
         * uses it clears it before it starts.
         */
        val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>()
    }
}

/** Keeps the text lines drawn onto each bitmap, so that a drawn document can be read back. */
@Implements(Canvas::class)
class RecordingCanvas : ShadowLegacyCanvas() {
    /**
     * Runs the legacy shadow's own drawText first, then files the text under the bitmap this
     * canvas draws into; a canvas with no target bitmap records nothing.
     */
    @Implementation
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        super.drawText(text, x, y, paint)
        val target = targetBitmap.get(this) as Bitmap? ?: return
        linesByBitmap.getOrPut(target) { mutableListOf() } += text
    }

    companion object {
        /**
         * Reads ShadowLegacyCanvas's private targetBitmap field by reflection, since the shadow is
         * what knows which bitmap a canvas draws into.
         */
        private val targetBitmap = ShadowLegacyCanvas::class.java.getDeclaredField("targetBitmap").apply { isAccessible = true }
        /**
         * Keyed by object identity rather than Bitmap.equals, so each bitmap keeps its own lines
         * and a lookup needs the very bitmap object the adapter holds.
         */
        val linesByBitmap = IdentityHashMap<Bitmap, MutableList<String>>()
    }
}

/**
 * Each test logs in afresh against reset stub data, and finds stub rows by subscription and row
 * ids, such as sub-03 and row-03-3 for Kabir Das.
 */
class FeesTest : AppTest() {

    /**
     * The month the Fees tab opens on, which the first test checks through its title; firstOfMonth
     * is that month's first day in ISO form, the date the refund line is printed with.
     */
    private val month = YearMonth.now()
    private val firstOfMonth = month.atDay(1).toString()

    /**
     * Locale.ENGLISH keeps the month name in English even while a test sets the default locale to
     * Germany.
     */
    private fun monthTitle(value: YearMonth) = value.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))

    /**
     * Requiring a click action keeps plain text with the same words, such as a screen title, from
     * matching; onNode fails if more than one node still matches.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    /**
     * Matches the editable field whose label is the given text.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /**
     * The counterpart of waitForText: it polls until no node shows the text, and fails after 15
     * seconds.
     */
    private fun waitGone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * The lazy list composes only rows near the screen, so a row further down has no node to find
     * until the single list with a scroll-to-index action is scrolled to it.
     */
    private fun scrollListTo(text: String) =
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    /**
     * Reads the stub's live JSON, so it reflects whatever requests have changed; first throws if
     * either id is missing.
     */
    private fun row(subscriptionId: String, rowId: String): JsonObject =
        backend.array("subscriptions").objects().first { it.str("_id") == subscriptionId }
            .getAsJsonArray("paymentsData").objects().first { it.str("_id") == rowId }

    /**
     * Changes the stub's data directly, with no request, so the app sees the row as paid only on
     * its next load.
     */
    private fun markPaid(subscriptionId: String, rowId: String) = row(subscriptionId, rowId).apply {
        addProperty("paidAmount", num("amount"))
        addProperty("status", "paid")
    }

    /**
     * The compose test rule runs effects on an unconfined dispatcher, so a LaunchedEffect that
     * awaits a network call goes on on OkHttp's thread, where Toast and navigation refuse to run
     * (on a device it goes on on the main thread). While [block] runs, the app's calls run on the
     * thread that makes them, so such an effect goes on on the main thread, as on a device.
     */
    private fun withAppCallsOnCallingThread(block: () -> Unit) = withAppCalls({ it.run() }, block)

    /** 30 more pending rows this month for one student: 37 rows, more than one page of 25. */
    private fun addExtraRows() {
        // Every extra row belongs to sub-05, is pending and falls due on the 15th of the current
        // month, so all 30 join this month's list.
        val extras = backend.array("subscriptions").objects().first { it.str("_id") == "sub-05" }.getAsJsonArray("paymentsData")
        (1..30).forEach { i ->
            extras.add(obj("_id" to "row-extra-$i", "label" to "Extra $i", "amount" to 100, "paidAmount" to 0, "dueDate" to month.atDay(15).toString(), "status" to "pending", "entryType" to "charge", "scheduleCancelled" to false))
        }
    }

    /**
     * Waiting for the first row shows that the list has loaded; a test that makes Aarav Nair's
     * rows paid passes the name that heads the list instead.
     */
    private fun openFees(firstRow: String = "Aarav Nair") {
        logIn()
        button("Fees").performClick()
        waitForText(firstRow)
    }

    /** Narrows the list to Kabir Das's row of this month, opens it and waits for his schedules. */
    private fun openKabirsPayment() {
        field("Search students").performTextInput("Kabir")
        // Waiting for Aarav Nair to disappear shows that the search has been applied before the
        // row is clicked.
        waitGone("Aarav Nair")
        button("Kabir Das").performClick()
        // Month 2 Fee appears once Kabir's payment page has loaded his schedules.
        waitForText("Month 2 Fee")
    }

    @Test
    fun monthListChangesMonthFilterSearchPagesAndRefreshes() {
        // The extra rows go in before the Fees tab opens, so its first load already has all 37.
        addExtraRows()
        openFees()
        compose.onNodeWithText(monthTitle(month)).assertExists()
        // Next is disabled on the current month.
        button("Next").assertIsNotEnabled()

        scrollListTo("Load more")
        // The first page of 25 stops at Extra 18, so 7 rows come before the extra ones in it; Load
        // more brings in the remaining 12.
        compose.onNodeWithText("Extra 18").assertExists()
        assertTrue(compose.onAllNodesWithText("Extra 19").fetchSemanticsNodes().isEmpty())
        button("Load more").performClick()
        waitForText("Extra 19")
        scrollListTo("Extra 30")
        // Once Extra 30 is shown, all 37 rows are loaded, so Load more disappears.
        waitGone("Load more")

        // The list goes back to its first item before the month buttons are clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        button("Previous").performClick()
        waitForText(monthTitle(month.minusMonths(1)))
        waitForText("Sara Thomas")
        // Last month's list has Sara Thomas and Kabir Das but not Aarav Nair.
        waitGone("Aarav Nair")
        compose.onNodeWithText("Kabir Das").assertExists()
        button("Current").performClick()
        waitForText(monthTitle(month))
        waitForText("Aarav Nair")

        field("Search students").performTextInput("Kabir")
        waitGone("Aarav Nair")
        compose.onNodeWithText("Kabir Das").assertExists()
        // With Kabir's current row paid in the stub, Refresh leaves no rows for him in the default
        // view, and only the Paid filter shows Month 3 Fee.
        markPaid("sub-03", "row-03-3")
        button("Refresh").performClick()
        waitForText("No fees for this month.")
        button("Paid").performClick()
        waitForText("Month 3 Fee")
    }

    @Test
    fun aReplyForAnEarlierMonthDoesNotReplaceTheNewerList() {
        addExtraRows()
        openFees()
        // Holds the app's calls unrun until answerNewestFirst runs them; it removes both, so the
        // list is empty again when the second block starts.
        val held = mutableListOf<Runnable>()
        // Each step starts a second load before the first one's reply; the newer one is answered
        // first, and the earlier reply leaves last month's list (no Aarav) as it is.
        fun answerNewestFirst() {
            // Waiting for idle on each poll lets the clicks start their loads; both loads must be
            // held before either one is answered.
            compose.waitUntil(15_000) { compose.waitForIdle(); held.size == 2 }
            // The later load is answered first, so last month's list shows; the earlier reply then
            // runs on this thread and must leave that list as it is.
            held.removeAt(1).run()
            waitGone("Aarav Nair")
            held.removeAt(0).run()
            compose.waitForIdle()
            compose.onNodeWithText("Aarav Nair").assertDoesNotExist()
        }
        withAppCalls(held::add) {
            button("Refresh").performClick()
            button("Previous").performClick()
            answerNewestFirst()
            // Refresh is still present as a button once both replies have run.
            button("Refresh").assertExists()
        }
        // Outside withAppCalls, the calls run on OkHttp's own threads again.
        button("Current").performClick()
        waitForText("Aarav Nair")
        scrollListTo("Load more")
        withAppCalls(held::add) {
            // Here the earlier call is the current month's second page, and its late reply must
            // not add to last month's list either.
            button("Load more").performClick()
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            button("Previous").performClick()
            answerNewestFirst()
        }
    }

    @Test
    fun offlinePaymentIsRecordedAndTheRowShowsPaid() {
        openFees()
        openKabirsPayment()
        // The payment is for Month 3 Fee only: the checks below find row-03-3 in the payment and
        // row-03-2 still pending.
        button("Month 3 Fee").performScrollTo().performClick()
        button("UPI").performScrollTo().performClick()
        val paidOn = LocalDate.now().minusDays(1).toString()
        // Replaced rather than typed in, since the field already holds a date; the stub must then
        // store yesterday's date in ISO form.
        field("Payment date").performScrollTo().performTextReplacement(paidOn)
        field("Discount").performScrollTo().performTextInput("200")
        // The due amount of 1,200 less the discount of 200 gives the payable 1000.00.
        waitForText("1000.00")
        // The expected invoice id counts up from 1001 by the stub's stored payments, so with three
        // payments stored the next one is INV-1004.
        val invoiceId = "INV-" + (1001 + backend.array("payments").size())
        button("Confirm").performScrollTo().performClick()
        waitForText("Invoice ID: $invoiceId")

        val payment = backend.array("payments").objects().last()
        // The stored amount is what was paid after the discount, and the discount is kept in its
        // own field.
        assertEquals(1000.0, payment.num("amount"), 0.0)
        assertEquals(200.0, payment.num("discountAmount"), 0.0)
        assertEquals(listOf("UPI", paidOn, "row-03-3"), listOf(payment.str("paymentMethod"), payment.str("paymentDate"), payment.getAsJsonArray("scheduleIds")[0].asString))
        assertEquals("paid", row("sub-03", "row-03-3").str("status"))
        assertEquals("pending", row("sub-03", "row-03-2").str("status"))

        button("Close").performClick()
        waitForText("No fees for this month.")
        button("Paid").performClick()
        waitForText("Kabir Das")
        compose.onNode(hasText("Kabir Das") and hasText("Status: paid")).assertExists()
        // The row counts the discount as paid: 1,000 paid plus the 200 discount gives Paid ₹1,200
        // and Due ₹0.
        compose.onNodeWithText("Amount ₹1,200 · Paid ₹1,200 · Due ₹0").assertExists()
    }

    /**
     * Both amounts are refused inside the app: 0 is not a valid amount and 1500 is more than is
     * due, so no record request reaches the stub and the row stays pending.
     */
    @Test
    fun amountOfZeroOrAboveTheDuesIsRefusedWithoutRequest() {
        openFees()
        openKabirsPayment()
        field("Amount").performScrollTo().performTextReplacement("0")
        button("Confirm").performScrollTo().performClick()
        waitForText("Enter a valid payment amount")
        field("Amount").performScrollTo().performTextReplacement("1500")
        button("Confirm").performScrollTo().performClick()
        waitForText("Payment cannot be greater than due amount")
        assertTrue(backend.requests.none { it.endsWith("/record_subscription_payment") })
        assertEquals("pending", row("sub-03", "row-03-2").str("status"))
    }

    /**
     * An Other charge without a label is refused before any request is made; with a label it
     * becomes a new last row of sub-03 with 250 paid, and the fee schedules stay pending.
     */
    @Test
    fun otherChargeNeedsALabelAndIsRecordedAsItsOwnPaidRow() {
        openFees()
        openKabirsPayment()
        button("Other").performScrollTo().performClick()
        field("Amount").performScrollTo().performTextInput("250")
        button("Confirm").performScrollTo().performClick()
        waitForText("Enter a charge label.")
        assertTrue(backend.requests.none { it.endsWith("/record_subscription_payment") })
        field("Charge label").performScrollTo().performTextInput("Uniform")
        button("Confirm").performScrollTo().performClick()
        waitForText("Payment recorded")
        val charge = backend.array("subscriptions").objects().first { it.str("_id") == "sub-03" }
            .getAsJsonArray("paymentsData").objects().last()
        assertEquals(listOf("Uniform", "paid"), listOf(charge.str("label"), charge.str("status")))
        assertEquals(250.0, charge.num("paidAmount"), 0.0)
        assertEquals(listOf("pending", "pending"), listOf(row("sub-03", "row-03-2").str("status"), row("sub-03", "row-03-3").str("status")))
    }

    /**
     * Under a German locale the decimal mark is a comma; the discount must still give a payable
     * amount of 1000 sent to the stub, and the finally block restores the JVM default for later
     * tests.
     */
    @Test
    fun discountGivesAPayableAmountInACommaLocale() {
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            openFees()
            openKabirsPayment()
            field("Discount").performScrollTo().performTextInput("200")
            button("Confirm").performScrollTo().performClick()
            waitForText("Payment recorded")
            assertEquals(1000.0, backend.array("payments").objects().last().num("amount"), 0.001)
            assertEquals("paid", row("sub-03", "row-03-2").str("status"))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun onlineLinkIsCreatedSentAndPaysTheSchedules() {
        openFees()
        openKabirsPayment()
        button("Month 3 Fee").performScrollTo().performClick()
        button("Online").performScrollTo().performClick()
        // The stub makes the link's id, so only the link's prefix is known until the payment
        // attempt is read back.
        waitForText(backend.baseUrl + "pay/", substring = true)
        val attempt = backend.array("paymentAttempts").objects().last()
        val link = backend.baseUrl + "pay/" + attempt.str("_id")
        compose.onNodeWithText(link).assertExists()
        compose.onNode(hasContentDescription("Payment QR code")).assertExists()
        // Only the chosen schedule, row-03-3, goes into the payment attempt.
        assertEquals(listOf("row-03-3"), attempt.getAsJsonArray("selectedScheduleIds").map { it.asString })

        button("Send link").performScrollTo().performClick()
        waitForText("Payment link sent to Kabir Das")
        // Send link leaves exactly one reminder in the stub, tied to the subscription and the row.
        val reminder = backend.array("reminders").objects().single()
        assertEquals(listOf("sub-03", "row-03-3"), listOf(reminder.str("subscriptionId"), reminder.str("paymentRowId")))

        // The test acts as the payer with its own OkHttpClient and an empty POST body, so this
        // call bypasses the app's client; the stub then marks the row paid and stores an online
        // payment.
        val page = OkHttpClient().newCall(Request.Builder().url(link).post(ByteArray(0).toRequestBody()).build()).execute()
        assertTrue(page.body!!.string().contains("Payment received"))
        assertEquals("paid", row("sub-03", "row-03-3").str("status"))
        assertTrue(backend.array("payments").objects().last().get("online").asBoolean)

        button("Back").performClick()
        // The app sees the online payment only after a new load, after which no unpaid row is
        // left.
        button("Refresh").performClick()
        waitForText("No fees for this month.")
    }

    @Test
    fun addedFeeScheduleAppearsSelected() {
        openFees()
        openKabirsPayment()
        // The dialog is accepted as it stands; the stub then holds a new last row due today for
        // 1200, and the new schedule shows as selected on the page.
        button("Add fee schedule").performScrollTo().performClick()
        button("OK").performClick()
        waitForText("Fee schedule created.")
        val added = backend.array("subscriptions").objects().first { it.str("_id") == "sub-03" }
            .getAsJsonArray("paymentsData").objects().last()
        assertEquals(LocalDate.now().toString(), added.str("dueDate"))
        assertEquals(1200.0, added.num("amount"), 0.0)
        compose.onNode(isToggleable() and hasAnyAncestor(hasText("Fee schedule"))).performScrollTo().assertIsOn()
        compose.onNodeWithText("Due ₹1,200 · ${LocalDate.now()}").assertExists()
    }

    /**
     * Aarav's current row is marked paid before login, so the unpaid list opens with Diya Pillai
     * first and his course has nothing outstanding.
     */
    @Test
    fun scheduleAddedToAFullyPaidSubscriptionTakesTheFeeAmount() {
        markPaid("sub-01", "row-01-3")
        openFees(firstRow = "Diya Pillai")
        button("Paid").performClick()
        waitForText("Kit refund")
        waitGone("Diya Pillai")
        compose.onNode(hasText("Aarav Nair") and hasText("Month 3 Fee")).performClick()
        waitForText("No outstanding fee schedules found.")
        button("Add fee schedule").performScrollTo().performClick()
        button("OK").performClick()
        waitForText("Fee schedule created.")
        compose.onNode(isToggleable() and hasAnyAncestor(hasText("Fee schedule"))).performScrollTo().assertIsOn()
        // With nothing due, the new schedule still carries 1,500 rather than zero.
        compose.onNodeWithText("Due ₹1,500 · ${LocalDate.now()}").assertExists()
    }

    /**
     * Delete on Kabir's row asks for confirmation first; the entry is then cancelled in the stub
     * through the cancel request rather than removed, and the list is left empty.
     */
    @Test
    fun deletedFeeEntryIsCancelledAndLeavesTheList() {
        openFees()
        field("Search students").performTextInput("Kabir")
        waitGone("Aarav Nair")
        compose.onNode(hasText("Delete") and hasAnyAncestor(hasText("Kabir Das"))).performClick()
        button("Delete entry").performClick()
        waitForText("No fees for this month.")
        assertTrue(row("sub-03", "row-03-3").get("scheduleCancelled").asBoolean)
        assertTrue(backend.requests.any { it.endsWith("/cancel_course_payment_schedule") })
    }

    /**
     * The recording shadows apply only to this test, and their shared lists are cleared first
     * because they outlive other tests.
     */
    @Test
    @Config(shadows = [RecordingPrintManager::class, RecordingCanvas::class])
    fun printAllRefundsPrintsOneDocumentOrSaysThereAreNone() {
        RecordingPrintManager.jobs.clear()
        RecordingCanvas.linesByBitmap.clear()
        openFees()
        button("Print all refunds").performClick()
        compose.waitUntil(15_000) { compose.waitForIdle(); RecordingPrintManager.jobs.isNotEmpty() }
        val (jobName, adapter) = RecordingPrintManager.jobs.single()
        // The job name holds the month in YearMonth's own yyyy-MM form, as do the document heading
        // and the message below.
        assertEquals("Refunds $month", jobName)
        // The adapter's first Bitmap field is taken as the drawn document, and its lines are
        // looked up by that exact object.
        val document = adapter.javaClass.declaredFields.first { it.type == Bitmap::class.java }
            .apply { isAccessible = true }.get(adapter) as Bitmap
        // Exact equality means any other text drawn on that bitmap, or lines in a different order,
        // fails the test; the single refund is Aarav Nair's -₹300 Kit refund dated the first of
        // the month.
        assertEquals(
            listOf(
                "Refunds for $month", "",
                "1. Aarav Nair (SC001) - Swimming",
                "    Kit refund  |  $firstOfMonth  |  -₹300  |  paid",
                "", "Total: 1 refunds, -₹300"
            ),
            RecordingCanvas.linesByBitmap[document]
        )

        button("Previous").performClick()
        waitForText(monthTitle(month.minusMonths(1)))
        // The month's own load clears the list message, so it has to land before the print's.
        waitForText("Month 2 Fee")
        button("Print all refunds").performClick()
        waitForText("No refunds to print for ${month.minusMonths(1)}.")
        // A month with no refunds gives only the message, so the job list still holds just the
        // first job.
        assertEquals(1, RecordingPrintManager.jobs.size)
    }

    @Test
    fun recordPaymentFromStudentsOpensTheCourseOrGoesBack() {
        logIn()
        withAppCallsOnCallingThread {
            button("Students").performClick()
            waitForText("Record payment")
            scrollListTo("Kabir Das")
            compose.onNode(hasText("Record payment") and hasAnyAncestor(hasText("Kabir Das"))).performClick()
            waitForText("Month 2 Fee")
            // SC003 · Guitar names Kabir's course on the payment page.
            compose.onNodeWithText("SC003 · Guitar").assertExists()
            // Closing a payment page opened from the students list returns to that list.
            button("Back").performClick()
            waitForText("Kabir Das")
            waitGone("Print all refunds")
            // A later Fees tab shows the fees list, not that student's payment.
            button("Fees").performClick()
            waitForText("Print all refunds")
            compose.onNodeWithText("SC003 · Guitar").assertDoesNotExist()
            button("Students").performClick()
            waitForText("Record payment")

            scrollListTo("Zoya Khan")
            compose.onNode(hasText("Record payment") and hasAnyAncestor(hasText("Zoya Khan"))).performClick()
            // Zoya Khan has no course, so the app shows a Toast, read here through ShadowToast,
            // and stays on the students list.
            compose.waitUntil(15_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "No assigned courses found for this student." }
            waitForText("Zoya Khan")
            waitGone("Print all refunds")
        }
    }
}
