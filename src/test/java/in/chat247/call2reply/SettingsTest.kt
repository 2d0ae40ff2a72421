/*
 * Covers Settings, sign-out and the setup guide through MainActivity. openSettings signs in, makes
 * the app exempt from battery optimisation through the PowerManager shadow, launches, and opens
 * the Settings tab. pollerArmed treats any pending AlarmManager alarm as the poller.
 * assertSignedOut checks that the screen shows the server-URL field, Prefs are logged out and no
 * alarm is left. The tests confirm logout, remove the device on the server, and open the guide
 * from Settings and from Home.
 */
package `in`.chat247.call2reply

import android.app.AlarmManager
import android.os.PowerManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import `in`.chat247.call2reply.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings and the setup guide through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : ServerTestBase() {
    @get:Rule val compose = createEmptyComposeRule()

    /** Signs in on a phone where the app is exempt from battery optimisation, then opens Settings. */
    private fun openSettings() {
        signIn(); Prefs.setOnboardingDone(ctx)
        // The exemption is why the Home screen later has no battery dialog.
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        compose.launchApp()
        compose.waitForText("Settings")
        compose.onNodeWithText("Settings").performClick()
        compose.waitForText("Remove this device")
    }

    /**
     * Any pending alarm counts; it is not matched to a specific intent.
     */
    private fun pollerArmed() = shadowOf(ctx.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm() != null

    private fun assertSignedOut() {
        compose.waitForText("Server URL")
        assertFalse(Prefs.isLoggedIn(ctx))
        assertFalse(pollerArmed())
    }

    @Test fun settingsShowsAccountAndLogsOutAfterConfirm() {
        openSettings()
        compose.onNodeWithText("Asha Rao").assertExists()
        compose.onNodeWithText("asha@example.com").assertExists()
        compose.onNodeWithText("Starter").assertExists()
        // A signed-in session has the poller alarm scheduled.
        assertTrue(pollerArmed())
        compose.onNodeWithText("Log out").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Log out?").assertDoesNotExist()
        // Cancel closes the dialog and leaves the session intact.
        assertTrue(Prefs.isLoggedIn(ctx))
        compose.onNodeWithText("Log out").performClick()
        compose.onNodeWithText("Yes, log out").performClick()
        assertSignedOut()
    }

    @Test fun removeDeviceDeletesItOnServerAndLogsOut() {
        openSettings()
        val token = Prefs.getToken(ctx)
        compose.onNodeWithText("Remove this device").performClick()
        compose.onNodeWithText("Remove").performClick()
        assertSignedOut()
        // The removed device's token is gone from the account on the server.
        assertFalse(token in account().deviceTokens)
        Prefs.setServerUrl(ctx, server.url); Prefs.setToken(ctx, token)
        // The old URL and token are written back so getHome asks the server with the removed
        // token; null shows it is refused.
        assertNull(runBlocking { ApiClient.getHome(ctx) })
    }

    @Test fun guideOpensFromSettingsAndHomeAndBackReturns() {
        openSettings()
        compose.onNodeWithText("Setup guide").performClick()
        compose.waitForText("Connect WhatsApp")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Remove this device")
        compose.onNodeWithText("Home").performClick()
        compose.waitForText("Hi, Asha Rao")
        assertFalse(Prefs.isBatteryDialogShown(ctx)) // exempt: no battery dialog
        // On Home the guide link is below the fold, so it is scrolled into view first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Setup guide"))
        compose.onNodeWithText("Setup guide").performClick()
        compose.waitForText("Connect WhatsApp")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Hi, Asha Rao")
    }
}
