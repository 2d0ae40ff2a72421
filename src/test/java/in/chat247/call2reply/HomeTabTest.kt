/*
 * Opens the home tab through MainActivity and checks it against figures the test server derives
 * from posted calls, the cards that switch tabs, the retry after a failed load, and the
 * battery-optimisation dialog. Calls are posted through ApiClient before launch, one of them
 * before the WhatsApp instance is linked, so reply counts differ from call counts. The battery
 * dialog appears on launch and is answered before the home content is checked.
 */
package `in`.chat247.call2reply

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import `in`.chat247.call2reply.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home tab through MainActivity: the server's figures, its navigation, retry and the battery dialog. */
@RunWith(RobolectricTestRunner::class)
class HomeTabTest : ServerTestBase() {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The title text of the battery dialog, used to find it and to confirm it has gone.
     */
    private val battery = "Keep Call2Reply running"

    /**
     * Every call comes from the same number with a 20-second duration; unlike other tests'
     * helpers, the server's answer is not checked here.
     */
    private fun calls(vararg types: String) = runBlocking { types.forEach { ApiClient.sendCallEvent(ctx, "98450 12345", it, 20) } }

    /**
     * Matches a value node that has a sibling carrying the label, so equal values on different
     * stat tiles are kept apart.
     */
    private fun stat(label: String, value: String) = compose.onNode(hasText(value) and hasAnySibling(hasText(label))).assertExists()

    private fun openHome() { compose.onNodeWithText("Home").performClick(); compose.waitForText("Hi, Asha Rao") }

    @Test fun homeShowsServerFiguresAndEveryCardOpensItsTab() {
        signIn(); Prefs.setOnboardingDone(ctx)
        calls("missed") // WhatsApp not linked yet: no automatic reply
        // The second argument is the number the connected card is expected to show, as
        // "+919876543210".
        server.linkInstance(runBlocking { ApiClient.waInit(ctx) }!!.instanceId, "9876543210", "Asha")
        calls("missed", "incoming", "outgoing")
        compose.launchApp()
        compose.waitForText(battery)
        compose.onNodeWithText("Allow").performClick()
        compose.onNodeWithText(battery).assertDoesNotExist()
        val intent = shadowOf(ctx as Application).nextStartedActivity
        // Allow must open the system request to ignore battery optimisation for this app's own
        // package.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:${ctx.packageName}", intent.dataString)

        compose.waitForText("Hi, Asha Rao")
        compose.onNodeWithText("Starter").assertExists()
        compose.onNodeWithText("Trial · 7d left").assertExists()
        // Traced: 4 calls today (1 + 3), 2 of them missed, and 3 replies, from the calls posted
        // after linking.
        stat("Calls Today", "4"); stat("Missed", "2"); stat("Replies Sent", "3"); stat("Total Replies", "3")
        val connected = "Connected · +919876543210"
        for ((target, tab) in listOf("Call activity & history" to "Call2Reply", "Send bulk WhatsApp messages" to "WhatsApp",
            "Plans & upgrade" to "Plan", connected to "WhatsApp", "View Plans & Upgrade" to "Plan", "Upgrade now" to "Plan")) {
            // Each target is scrolled into view before the click, because lower cards may be off
            // screen.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(target))
            compose.onNodeWithText(target).performClick()
            // After each click the matching tab must be selected, then the loop returns to home
            // for the next card.
            compose.onNode(hasText(tab) and isSelected()).assertExists()
            openHome()
        }
    }

    @Test fun failedLoadRetriesAndBatteryDialogShowsOnce() {
        signIn(); Prefs.setOnboardingDone(ctx)
        // With the server stopped, the first load fails and shows Retry, while the battery dialog
        // is still asked on launch.
        server.stop()
        compose.launchApp()
        compose.waitForText("Retry")
        compose.onNodeWithText("Not now").performClick()
        compose.onNodeWithText(battery).assertDoesNotExist()
        // The stored server URL is taken again from server.url after the restart, before Retry is
        // pressed.
        server.start(); Prefs.setServerUrl(ctx, server.url)
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("Not connected")
        compose.onNodeWithText("Plan").performClick()
        openHome()
        // After being dismissed once, the battery dialog must not return when the home tab is
        // opened again.
        compose.onNodeWithText(battery).assertDoesNotExist()
    }
}
