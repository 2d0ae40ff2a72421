/*
 * Exercises C2rMessagingService, built directly by Robolectric, together with MainActivity. A
 * token arrives before sign-in, and the test checks that it reaches the server only after the main
 * screen is shown. A push without a chat posts nothing, while a chat push posts a notification
 * whose intent opens that chat from a cold start. A second push is delivered through onNewIntent
 * while the activity exists. A refreshed token then replaces the old one on the server.
 */
package `in`.chat247.call2reply

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import `in`.chat247.call2reply.service.C2rMessagingService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push token registration and a message push whose notification opens its chat. */
@RunWith(RobolectricTestRunner::class)
class PushTest : ServerTestBase() {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Builds a data-only message; the builder needs a recipient address, and nothing here reads
     * it.
     */
    private fun push(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("x@fcm.googleapis.com").apply { data.forEach { (k, v) -> addData(k, v) } }.build()

    private fun fcmTokens() = server.withState { account().fcmTokens }

    @Test fun tokenReachesServerAndMessagePushOpensItsChat() {
        val service = Robolectric.buildService(C2rMessagingService::class.java).create().get()
        service.onNewToken("token-1")                     // before log-in: kept for later
        val main = linkMainWhatsApp()
        server.deliverMessage(main, "919822222222", "Ravi Kumar", "Is the shop open?")
        server.deliverMessage(main, "919833333333", "Meena", "Price list please")
        val notifications = shadowOf(ctx.getSystemService(NotificationManager::class.java))

        // A push carrying only the instance, with no chat, posts no notification.
        service.onMessageReceived(push("instance_id" to main))
        assertEquals(0, notifications.allNotifications.size)
        service.onMessageReceived(push("instance_id" to main, "chat_id" to RAVI_CHAT, "title" to "Ravi Kumar", "body" to "Is the shop open?"))
        // single() also checks that exactly one notification was posted.
        val n = notifications.allNotifications.single()
        assertEquals("Ravi Kumar", n.extras.getString(Notification.EXTRA_TITLE))

        // Starts the activity with the notification's own intent, as a tap would.
        val app = ActivityScenario.launch<MainActivity>(shadowOf(n.contentIntent).savedIntent)
        // Moves the Compose clock past the splash, as launchApp does.
        compose.mainClock.advanceTimeBy(2_500)
        compose.waitForText("Is the shop open?")
        waitFor { fcmTokens() == listOf("token-1") }      // the main screen registered the stored token

        // A push tapped while the app runs reaches MainActivity through onNewIntent.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Settings")
        service.onMessageReceived(push("instance_id" to main, "chat_id" to "919833333333@s.whatsapp.net", "body" to "Price list please"))
        // The notification other than Ravi's is Meena's; its saved intent is replayed below.
        val meena = shadowOf(notifications.allNotifications.first { it != n }.contentIntent).savedIntent
        // Android calls onNewIntent before onResume, so the activity is first moved back to
        // STARTED.
        app.moveToState(Lifecycle.State.STARTED)
        // onNewIntent is protected in Activity, so it is reached by reflection.
        app.onActivity { Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(it, meena) }
        app.moveToState(Lifecycle.State.RESUMED)
        // Applies the resume's state write as Compose's global snapshot manager does on a device;
        // under Robolectric that manager's dispatcher can be left stalled by an earlier test.
        Snapshot.sendApplyNotifications()
        compose.waitForText("Price list please")

        service.onNewToken("token-2")
        // The server keeps only the new token, and the stored flag shows it was registered.
        waitFor { Prefs.isFcmRegistered(ctx) && fcmTokens() == listOf("token-2") }
    }
}
