/*
 * Exercises the Call2Reply tab, with its stats, paged history and call settings, through
 * MainActivity against the test server. It also checks how exclusions and the outgoing-call switch
 * change which calls lead to a reply. Calls are posted straight through ApiClient, sometimes
 * before and sometimes after the WhatsApp instance is linked, so the server's reply counts can be
 * predicted exactly. The test server's clock is moved to place calls on an earlier day, and
 * FakeCallLog stands in for the phone's call log when the poller is run by hand.
 */
package `in`.chat247.call2reply

import android.Manifest
import android.app.Application
import android.content.Intent
import android.provider.CallLog
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.receiver.CallLogPoller
import `in`.chat247.call2reply.ui.screens.HistoryViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** The call tab (stats, history, call settings) through MainActivity, and the exclusion's effect on the reply. */
@RunWith(RobolectricTestRunner::class)
class C2rTabTest : ServerTestBase() {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * AndroidViewModelFactory keeps the first Application it is given in a static, and Robolectric
     * makes a new Application per test: without this, a later test's view models read the first
     * test's prefs (and its stopped server).
     */
    private fun post(number: String, type: String) = runBlocking { assertTrue(ApiClient.sendCallEvent(ctx, number, type, 5)) }

    /** Links the account's main WhatsApp instance, so the server replies to calls. */
    private fun linkWhatsApp() = runBlocking {
        // The !! makes the test fail with an exception if waInit returns null instead of an
        // instance to link.
        server.linkInstance(ApiClient.waInit(ctx)!!.instanceId, "9876543210", "Asha")
    }

    /**
     * Setting onboarding as done sends the app straight to the main screen; with a null label the
     * test stays on the tab's first view, the stats.
     */
    private fun openSubTab(label: String?) {
        Prefs.setOnboardingDone(ctx)
        compose.launchApp()
        compose.waitForText("Settings")
        compose.onNodeWithText("Call2Reply").performClick()
        label?.let { compose.onNodeWithText(it).performClick() }
    }

    /**
     * Gives the short English weekday name, such as "Mon", which is how the chart names each bar
     * in its content description.
     */
    private fun dayLabel(d: LocalDate) = d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)

    @Test fun statsShowTheServersCountsAndChart() {
        signIn()
        val now = server.clock()
        // The server clock counts in seconds here, so subtracting 86,400 places this one outgoing
        // call on the previous day.
        server.clock = { now - 86_400 }
        post("9000000001", "outgoing")
        server.clock = { now }
        repeat(2) { post("9000000002", "missed") }
        linkWhatsApp()
        repeat(3) { post("9000000003", "incoming") }
        repeat(4) { post("9000000004", "outgoing") }
        openSubTab(null)
        compose.waitForText("Lifetime Calls")
        // Expected numbers, traced: today has 2 missed, 3 incoming and 4 outgoing, which is 9
        // calls. Only the 7 posted after linking were automated. Lifetime is 9 plus the 1 from
        // yesterday, which is 10.
        for ((label, value) in listOf("Calls Today" to "9", "Missed" to "2", "Incoming" to "3", "Automated" to "7", "Lifetime Calls" to "10")) {
            compose.onNode(hasText(label) and hasText(value)).assertExists()
        }
        val today = LocalDate.now()
        // The chart is fetched after the stats.
        waitFor { compose.waitForIdle(); compose.onAllNodesWithContentDescription("${dayLabel(today)}: 9 total, 2 missed").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("${dayLabel(today.minusDays(1))}: 1 total, 0 missed").assertExists()
        // Loading the stats must also record a sync time, so the "never" label is gone.
        assertTrue(Prefs.getLastSyncTime(ctx) > 0)
        compose.onNodeWithText("Last sync: never").assertDoesNotExist()
    }

    @Test fun historyPagesTwentyThenFiveAndFilters() {
        signIn()
        val types = listOf("missed", "incoming", "outgoing")
        // For example, num(5) is "919000000005"; the call is posted without the leading 91, and
        // the history is expected to show it with 91 in front.
        fun num(i: Int) = "9190000000%02d".format(i)
        // i % 3 picks the type: 0 gives missed, 1 incoming and 2 outgoing. So 3, 6, up to 24 are
        // the missed calls.
        for (i in 1..24) post(num(i).drop(2), types[i % 3])
        linkWhatsApp()
        // Only call 25 (an incoming call) comes after linking, so it alone shows "Replied" while
        // call 24 shows "No reply".
        post(num(25).drop(2), types[25 % 3])
        openSubTab("History")
        compose.waitForText(num(25))
        compose.onNode(hasText(num(25)) and hasText("Replied")).assertExists()
        compose.onNode(hasText(num(24)) and hasText("No reply")).assertExists()
        val list = compose.onNode(hasScrollToIndexAction())
        // The first page holds indices 0 to 19. Scrolling to index 19 makes the next 5 load, which
        // makes index 24 reachable; index 25 must never exist.
        assertTrue(runCatching { list.performScrollToIndex(20) }.isFailure)
        list.performScrollToIndex(19)
        waitFor { runCatching { list.performScrollToIndex(24) }.isSuccess }
        compose.waitForText(num(1))
        assertTrue(runCatching { list.performScrollToIndex(25) }.isFailure)

        compose.onNodeWithText("Missed").performClick()
        compose.waitForText(num(24))
        compose.onNodeWithText(num(25)).assertDoesNotExist()
        // With the missed filter the list starts at call 24; call 25, incoming, and call 23,
        // outgoing, must not appear.
        compose.onNodeWithText(num(23)).assertDoesNotExist()
        // The filtered first page fits on screen, so the second page follows with the last missed call.
        waitFor { runCatching { list.performScrollToNode(hasText(num(3))) }.isSuccess }

        // The view model is built directly with this test's Application, so it reads this test's
        // prefs and server.
        val vm = HistoryViewModel(ctx as Application)
        vm.setFilter("missed")
        waitFor { !vm.loading.value && vm.items.value.isNotEmpty() }
        assertEquals(setOf("missed"), vm.items.value.map { it.eventType }.toSet())
    }

    @Test fun callSettingsSwitchAndExclusions() {
        signIn()
        openSubTab("Call Settings")
        compose.waitForText("No excluded numbers yet.")

        compose.onNodeWithText("Add Number").performClick()
        // A number typed with a space is expected back as "919876511111", the same normalisation
        // as at registration.
        compose.onNodeWithText("Phone number").performTextReplacement("98765 11111")
        compose.onNodeWithText("Name (optional)").performTextReplacement("Ravi")
        compose.onNodeWithText("Add").performClick()
        compose.waitForText("919876511111")
        compose.onNodeWithText("Ravi").assertExists()

        compose.onNodeWithText("Add Number").performClick()
        // Adding with the number field empty must fail, show an error, and leave the one stored
        // exclusion as it was.
        compose.onNodeWithText("Add").performClick()
        compose.waitForText("The number could not be added.")
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(1, account().exclusions.size)
        compose.onNodeWithText("919876511111").assertExists()

        compose.onNodeWithContentDescription("Remove 919876511111").performClick()
        compose.waitForText("No excluded numbers yet.")
        assertTrue(account().exclusions.isEmpty())

        // The only toggle on this view is the outgoing-calls switch; one tap turns it off.
        compose.onNode(isToggleable()).performClick()
        assertFalse(Prefs.isSendOutgoing(ctx))
        val app = ctx as Application
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        FakeCallLog.install()
        // The first poll runs against the still empty fake log, before the two calls below are
        // added.
        CallLogPoller().onReceive(ctx, Intent())
        FakeCallLog.add(ctx, "9111111111", CallLog.Calls.OUTGOING_TYPE, 12)
        FakeCallLog.add(ctx, "9222222222", CallLog.Calls.MISSED_TYPE, 12)
        CallLogPoller().onReceive(ctx, Intent())
        // Every service started by the poller is read for its "number" extra; with outgoing turned
        // off, only the missed call may be handed on.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.getStringExtra("number") }.toList()
        assertEquals(listOf("9222222222"), started)
    }

    @Test fun excludedNumberGetsNoAutomaticReply() = runBlocking {
        signIn()
        linkWhatsApp()
        assertTrue(ApiClient.addExclusion(ctx, "98765 11111", "Ravi"))
        post("9876511111", "missed")
        post("9876522222", "missed")
        // single() also checks that exactly one exclusion exists before it is removed.
        assertTrue(ApiClient.removeExclusion(ctx, ApiClient.getExclusions(ctx)!!.single().id))
        post("9876511111", "missed")
        // Per event: 9876511111 while excluded gets no reply, 9876522222 gets one, and 9876511111
        // after removal gets one again.
        assertEquals(listOf(false, true, true), account().events.map { it.automationTriggered })
    }
}
