/*
 * Runs the app from its launcher activity under Robolectric against the test server from
 * ServerTestBase, covering the splash, the log-in and register forms, onboarding, and a restart
 * with a stored session. Each test first prepares Prefs and server accounts through signIn,
 * clearSession, clearAll or setOnboardingDone, then launches MainActivity. It drives the UI by
 * visible text and checks both what is on screen and what ends up in Prefs or on the server.
 */
package `in`.chat247.call2reply

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, log in, register and onboarding, through MainActivity as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : ServerTestBase() {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Starting through the compose rule's launchApp lets each test wait for text straight away.
     */
    private fun launch() = compose.launchApp()

    /**
     * performTextReplacement replaces the whole field, so calling it on a field that already has
     * text, such as a prefilled one, does not append to it.
     */
    private fun field(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    @Test fun startShowsSplashThenLogIn() {
        // With the clock frozen the splash cannot move on by itself, so it can be seen before the
        // 2.5-second advance hands over to the log-in form.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Call2Reply • WhatsApp CRM").assertExists()
        compose.onNodeWithText("Server URL").assertDoesNotExist()
        compose.mainClock.advanceTimeBy(2_500)
        compose.waitForText("Server URL")
        // The log-in form is expected to show the test server's URL, as already stored, in its
        // server field.
        compose.onNodeWithText(server.url).assertExists()
    }

    @Test fun registerShowsServerMessageAndReturnsToLogIn() {
        launch()
        compose.waitForText("Register")
        compose.onNodeWithText("Register").performClick()
        // Submitting the empty form first checks that validation stops it, and that the form stays
        // on the register view, before any field is filled.
        compose.onNodeWithText("Create Account").performScrollTo().performClick()
        compose.waitForText("required")
        compose.onNodeWithText("Confirm Password").assertExists()

        field("Name", "Ravi Kumar"); field("Username", "ravi"); field("Email", "ravi@example.com")
        field("WhatsApp Number", "98765 43210"); field("Password", "pass123"); field("Confirm Password", "pass123")
        compose.onNodeWithText("Create Account").performScrollTo().performClick()
        compose.waitForText("Account created")
        compose.onNodeWithText("Confirm Password").assertDoesNotExist()
        // The number typed as "98765 43210" is expected on the server with its space removed and
        // 91 in front: "919876543210".
        assertEquals("919876543210", account("ravi").whatsappNumber)
    }

    @Test fun wrongPasswordShowsRefusal() {
        // signIn creates the account, and clearSession then drops the app-side session, so the app
        // starts at the log-in form while the account still exists.
        signIn(); Prefs.clearSession(ctx)
        launch()
        compose.waitForText("Server URL")
        compose.onNodeWithText("Log In").performScrollTo().performClick()
        compose.waitForText("Username and password are required.")
        field("Username", "asha"); field("Password", "nope")
        compose.onNodeWithText("Log In").performScrollTo().performClick()
        compose.waitForText("Invalid username or password.")
        // A refused log-in must leave the API token empty.
        assertTrue(Prefs.getApiToken(ctx).isEmpty())
    }

    @Test fun logInLeadsThroughOnboardingToMainScreen() {
        // clearAll also wipes the stored server URL, so it is set again here for the form to point
        // at the test server.
        signIn(); Prefs.clearAll(ctx); Prefs.setServerUrl(ctx, server.url)
        // The permissions are granted ahead of time, so tapping each grant button below does not
        // leave a system dialog pending.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS)
        launch()
        compose.waitForText("Server URL")
        field("Username", "asha"); field("Password", "secret1")
        compose.onNodeWithText("Log In").performScrollTo().performClick()
        compose.waitForText("Grant Phone Permission")
        // The device token kept in Prefs must be the most recent one the server recorded for the
        // account.
        assertEquals(account().deviceTokens.last(), Prefs.getToken(ctx))
        compose.onNodeWithText("Grant Phone Permission").performClick()
        compose.onNodeWithText("Grant Call Log Permission").performClick()
        compose.onNodeWithText("Grant Notification Permission").performClick()
        compose.onNodeWithText("Skip for now").performClick()
        compose.onNodeWithText("Start Using Call2Reply").performClick()
        compose.waitForText("Settings")
        compose.onNodeWithText("Plan").assertExists()
        assertTrue(Prefs.isOnboardingDone(ctx))
    }

    /**
     * A stored session plus the onboarding flag must skip the log-in form entirely.
     */
    @Test fun restartWithStoredLogInGoesStraightToMainScreen() {
        signIn(); Prefs.setOnboardingDone(ctx)
        launch()
        compose.waitForText("Settings")
        compose.onNodeWithText("Server URL").assertDoesNotExist()
    }
}
