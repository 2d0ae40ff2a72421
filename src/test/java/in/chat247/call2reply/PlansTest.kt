/*
 * Checks the Plan tab end to end against the local server. openPlans signs in, marks onboarding
 * done and the battery dialog as shown, can stop the server first, then launches and taps Plan.
 * One test covers prices, the cycle switch, the popular badge and the upgrade link opened in a
 * browser. The other starts with the server down and checks that Retry loads the plans once it is
 * back.
 */
package `in`.chat247.call2reply

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Plan tab through MainActivity: the stand-in's plans, the cycle switch, checkout and retry. */
@RunWith(RobolectricTestRunner::class)
class PlansTest : ServerTestBase() {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * With serverUp false the server is stopped before launch, so the first plans fetch fails.
     */
    private fun openPlans(serverUp: Boolean = true) {
        signIn(); Prefs.setOnboardingDone(ctx); Prefs.markBatteryDialogShown(ctx)
        if (!serverUp) server.stop()
        compose.launchApp()
        compose.waitForText("Settings")
        compose.onNodeWithText("Plan").performClick()
    }

    /**
     * Scrolls the scrollable container until a node with the text is composed; off-screen items
     * are not in the semantics tree until then.
     */
    private fun show(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test fun plansSwitchCycleAndUpgradeOpensUnpaidCheckout() {
        openPlans()
        compose.waitForText("Current plan: Starter")
        // The button for the plan already held is disabled.
        compose.onNodeWithText("Current plan").assertIsNotEnabled()
        compose.onNodeWithText("₹499").assertExists()
        // Monthly prices show by default; the yearly ₹399 appears only after the cycle switch.
        compose.onNodeWithText("₹399").assertDoesNotExist()
        compose.onNodeWithText("Yearly").performClick()
        compose.onNodeWithText("₹399").assertExists()
        show("Priority support")
        // The POPULAR badge must sit beside the Business card, not just anywhere.
        compose.onNode(hasText("POPULAR") and hasAnySibling(hasText("Business"))).assertExists()
        show("Upgrade to Pro")
        compose.onNodeWithText("Upgrade to Pro").performClick()

        // Upgrading leaves the app: the intent is a browser view of the server's page.
        val intent = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Signs in through the mobile SSO link with the stored API token; the target path
        // upgrade/pay/2/annually is URL-encoded in "to".
        assertEquals("${server.url}/api/v2/callsync/mobile-sso?token=${Prefs.getApiToken(ctx)}&to=upgrade%2Fpay%2F2%2Fannually",
            intent.dataString)
        // Fetches the checkout page straight from the server to check what the browser would show.
        val page = URL(intent.dataString).readText()
        assertTrue(page, "Pro plan, billed annually" in page && "No payment was made" in page)
        // Opening checkout does not change the account's plan.
        assertEquals("Starter", account().plan)
    }

    @Test fun failedLoadShowsRetryThatLoadsOnceServerIsBack() {
        openPlans(serverUp = false)
        compose.waitForText("Couldn't load plans")
        // The URL is stored again after the restart, so the app reaches the server at whatever
        // address it now has.
        server.start(); Prefs.setServerUrl(ctx, server.url)
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("Current plan: Starter")
    }
}
