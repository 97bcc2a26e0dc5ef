/*
 * Main navigation jobs through MainActivity against the stand-in backend: the bottom bar (switching,
 * the marked tab, where it hides) and the routes from the students list (details, add, edit,
 * filters, record payment) with Back.
 */
package com.garvalin.attendance.ui.main

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import com.garvalin.attendance.AppTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Every test begins with logIn from AppTest and then moves only by taps and Back presses. It
 * checks texts that come from the backend's data, such as Meera Iyer, whose card reads ID: SC004.
 */
class NavigationTest : AppTest() {

    /**
     * These are the four bottom-bar titles. openTab checks all of them, so a new tab needs its
     * title here or its selection state goes unchecked.
     */
    private val tabs = listOf("Overview", "Attendance", "Students", "Fees")

    /**
     * The isSelectable part limits the match to the bar item. Without it, a title such as
     * "Attendance" could also match the Overview screen's "Attendance" stat and make the lookup
     * ambiguous.
     */
    private fun tab(title: String) = compose.onNode(hasText(title) and isSelectable())

    /**
     * This probes instead of asserting, so it returns false rather than failing when the bar is
     * hidden. fetchSemanticsNodes reads the tree as it is now and does not wait, so callers first
     * wait for a text of the screen they expect.
     */
    private fun barShown() = compose.onAllNodes(hasText("Overview") and isSelectable()).fetchSemanticsNodes().isNotEmpty()

    /** Opens a tab and checks that it alone is marked. */
    private fun openTab(title: String, shows: String) {
        tab(title).performClick()
        // The tab's text is awaited before the selection checks, so they run on the new screen and
        // not the one being left.
        waitForText(shows)
        // Each title is checked, so a second tab staying marked fails here as well as a missing
        // mark.
        tabs.forEach { if (it == title) tab(it).assertIsSelected() else tab(it).assertIsNotSelected() }
    }

    private fun pressBack() {
        // Back goes through the activity's OnBackPressedDispatcher on its main thread, the same
        // route as the system Back key. waitForIdle lets the navigation finish before the next
        // lookup.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun gone(text: String) {
        // Filtering updates the list asynchronously, so this polls for up to 15 seconds until no
        // node carries the text. Asserting absence straight away could pass or fail by timing.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    }

    private fun studentsMenu(item: String) {
        // This is the overflow menu of the Students screen, found by its content description. The
        // item is then picked by its label.
        compose.onNodeWithContentDescription("Student options").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** A button on one student's card, scrolled into view first. */
    private fun onCard(student: String, button: String) {
        // The list is lazy, so a card outside the viewport has no node. Scrolling to the student's
        // name composes the card before its button is looked up.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(student))
        // Every card carries the same button labels, so the ancestor matcher keeps only the button
        // inside the named student's card.
        compose.onNode(hasText(button) and hasAnyAncestor(hasText(student))).performClick()
    }

    private fun backOnStudents() {
        // The search field's hint shows that the Students list is back. The next two checks prove
        // that Back restored both the bar and the Students mark.
        waitForText("Search student name or ID")
        assertTrue(barShown())
        tab("Students").assertIsSelected()
    }

    @Test
    fun bottomBarSwitchesTabsAndMarksTheCurrentOne() {
        logIn()
        // After logIn, Overview is marked without any tap. Each later openTab passes a text only
        // that tab shows, for example "Sign out" for Overview.
        tab("Overview").assertIsSelected()
        openTab("Attendance", "Search by name or member code")
        openTab("Students", "Meera Iyer")
        openTab("Fees", "Search students")
        openTab("Overview", "Sign out")
    }

    @Test
    fun bottomBarHidesOnFullScreenFlowsAndOnTheFeesPaymentPage() {
        logIn()
        openTab("Students", "Meera Iyer")
        // Tapping the name opens the details page, which hides the bar.
        compose.onNodeWithText("Meera Iyer").performClick()
        waitForText("ID: SC004")
        assertFalse(barShown())
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Pay Now").performClick()
        // The payment page is recognised by its close button's content description, because no
        // text is awaited for it here.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Close payment page").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(barShown())
        // The first Back closes only the payment page and returns to the same student's details.
        // The second Back returns to the list.
        pressBack()
        waitForText("ID: SC004")
        pressBack()
        backOnStudents()

        studentsMenu("Add Student")
        waitForText("Save student")
        assertFalse(barShown())
        pressBack()
        backOnStudents()

        studentsMenu("Filter Students")
        waitForText("Student Filters")
        assertFalse(barShown())
        pressBack()
        backOnStudents()

        openTab("Fees", "Diya Pillai")
        // On the Fees tab, tapping a student opens the record-payment page rather than the details
        // page, and the bar hides there too.
        compose.onNodeWithText("Diya Pillai").performClick()
        waitForText("Record payment")
        assertFalse(barShown())
        // Back from that page must return to the Fees list with Fees still marked, not to
        // Overview.
        pressBack()
        waitForText("Search students")
        assertTrue(barShown())
        tab("Fees").assertIsSelected()
    }

    @Test
    fun studentsListOpensEachRouteAndBackReturns() {
        logIn()
        openTab("Students", "Meera Iyer")

        compose.onNodeWithText("Meera Iyer").performClick()
        waitForText("ID: SC004")
        pressBack()
        backOnStudents()

        studentsMenu("Add Student")
        waitForText("Save student")
        // The Add form must open with an empty Name field. The matcher needs a set-text action so
        // it picks the field and not a plain "Name" label.
        compose.onNode(hasText("Name") and hasSetTextAction())
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        pressBack()
        backOnStudents()

        onCard("Meera Iyer", "Edit")
        waitForText("Update student")
        // The Edit form opened from Meera's card must arrive prefilled with her name, unlike the
        // Add form above.
        compose.onNode(hasText("Name") and hasSetTextAction())
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("Meera Iyer")))
        pressBack()
        backOnStudents()

        onCard("Meera Iyer", "Record payment")
        // The card's record-payment route shows the payment form for that student. "SC004 ·
        // Guitar" ties the form to Meera.
        waitForText("Payment type")
        waitForText("SC004 · Guitar")
        assertFalse(barShown())
        pressBack()
        backOnStudents()

        studentsMenu("Filter Students")
        waitForText("Student Filters")
        // The filter sheet scrolls, so the Inactive option is brought into view before it is
        // tapped.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Inactive"))
        compose.onNodeWithText("Inactive").performClick()
        // The button counts the chosen filters, so one ticked option gives "(1)".
        compose.onNodeWithText("Apply filters (1)").performClick()
        // Applying the filter closes the sheet. The list then shows Zoya Khan and drops Meera
        // Iyer, and the bar returns with Students still marked.
        waitForText("Zoya Khan")
        gone("Meera Iyer")
        assertTrue(barShown())
        tab("Students").assertIsSelected()
    }
}
