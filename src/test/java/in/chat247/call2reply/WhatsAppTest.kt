/*
 * Drives the WhatsApp tab: linking by QR code and by pairing code, recovery from an expired token,
 * and bulk sending. The server's linkInstance plays the phone completing a link, and the app
 * notices only when its status checks run. That is why tests idle the main looper or advance the
 * Compose clock afterwards. Tests sign in themselves before openConnect, which only marks
 * onboarding done and opens the tab. The bulk tests check the parsed numbers, the chosen accounts,
 * the uploaded image and the daily limit against the campaigns the server records.
 */
package `in`.chat247.call2reply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import `in`.chat247.call2reply.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** The WhatsApp tab (CONNECT and BULK) through MainActivity, the stand-in playing the phones. */
@RunWith(RobolectricTestRunner::class)
class WhatsAppTest : ServerTestBase() {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Kept so the bulk test can return an image-picker result into the running activity.
     */
    private var app: ActivityScenario<MainActivity>? = null

    private fun openConnect() {
        Prefs.setOnboardingDone(ctx)
        app = compose.launchApp()
        compose.waitForText("Settings")
        compose.openTab("WhatsApp")
    }

    /**
     * Targets can sit below the fold of the tab's list, so they are scrolled into view before the
     * click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Opens the bulk sub-tab by its label.
     */
    private fun openBulk() { openConnect(); compose.onNodeWithText("2. Bulk Send").performClick() }

    /**
     * The tab's list is the only node that can scroll to an index; onNode fails if more than one
     * matches.
     */
    private fun list() = compose.onNode(hasScrollToIndexAction())

    /** The result banner is the list's first item: scrolled to, as after Send the list shows the form. */
    private fun waitForBanner(text: String) = waitFor {
        // Scrolls on each try, since the banner is item 0 and may be off-screen.
        list().performScrollToIndex(0); compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * On the bulk form the first field is the message and the second is the numbers.
     */
    private fun fields() = compose.onAllNodes(hasSetTextAction())

    /** The account's main instance, linked as the phone would; returns its bulk account id. */
    private fun linkMain(): Int {
        val id = runBlocking { ApiClient.waInit(ctx)!!.instanceId }
        server.linkInstance(id, "9123456789", "Main Line")
        // Returns the instance's number field, which the campaign lists as its account id.
        return server.instance(id)!!.number
    }

    /**
     * The code the server issued for the instance id the app has stored.
     */
    private fun pairingCode() = server.instance(Prefs.getWaInstanceId(ctx))!!.pairing!!.code

    @Test fun qrLinksThenDisconnectReturnsToConnectView() {
        signIn(); openConnect()
        compose.waitForText("Generate QR Code")
        click("Generate QR Code")
        // The QR image is found by its content description once the server has answered.
        waitFor { compose.onAllNodesWithContentDescription("QR Code").fetchSemanticsNodes().isNotEmpty() }
        val id = Prefs.getWaInstanceId(ctx)
        server.linkInstance(id, "9123456789", "Asha Shop")
        // Gives the app's status polling twenty seconds of looper time to notice the link.
        ShadowLooper.idleMainLooper(20_000, TimeUnit.MILLISECONDS)
        compose.waitForText("WhatsApp Connected")
        compose.onNodeWithText("Asha Shop").assertExists()
        // The screen adds a plus sign; Prefs keep the number without it.
        compose.onNodeWithText("+919123456789").assertExists()
        assertEquals("919123456789" to "Asha Shop", Prefs.getWaPhone(ctx) to Prefs.getWaName(ctx))

        click("Disconnect WhatsApp")
        compose.waitForText("Generate QR Code")
        // Disconnecting also unlinks on the server and clears the stored phone.
        assertFalse(server.instance(id)!!.connected)
        assertEquals("", Prefs.getWaPhone(ctx))
    }

    @Test fun expiredTokenThenPairingCodeWithResendLinks() {
        val good = signIn().deviceToken
        // A device token the server does not know, so the first call fails with the session
        // message.
        Prefs.setToken(ctx, "expired-token")
        openConnect()
        compose.waitForText("Session expired. Please log out and log in again.")
        // The good token is restored before Retry, so the retry succeeds.
        Prefs.setToken(ctx, good)
        click("Retry")
        compose.waitForText("Pairing Code")
        click("Pairing Code")
        // "98765 4321" has nine digits, too few, so sending stays disabled.
        compose.onNodeWithText("Your WhatsApp Number").performTextReplacement("98765 4321")
        compose.onNodeWithText("Send Pairing Code").assertIsNotEnabled()
        // "+91 98765 43210" has a country code and ten digits, which enables sending.
        compose.onNodeWithText("Your WhatsApp Number").performTextReplacement("+91 98765 43210")
        compose.onNodeWithText("Send Pairing Code").assertIsEnabled().performClick()
        compose.waitForText("Expires in ")
        val first = pairingCode()
        compose.onNodeWithText(first).assertExists()

        click("Resend Code")
        // Resend must produce a new code on the server.
        waitFor { pairingCode() != first }
        compose.waitForText(pairingCode())
        server.linkInstance(Prefs.getWaInstanceId(ctx), "919876543210", "Asha Rao")
        // Three seconds of looper time let the pairing screen's check see the link.
        ShadowLooper.idleMainLooper(3_000, TimeUnit.MILLISECONDS)
        compose.waitForText("WhatsApp Connected")
        assertEquals("919876543210", Prefs.getWaPhone(ctx))
    }

    @Test fun bulkAddsAccountParsesNumbersAndQueuesCampaignWithImage() {
        // An hour between sends keeps the campaign at 0/4 sent until the test changes it.
        signIn(); server.sendGapMs = 3_600_000
        val main = linkMain()
        openBulk()
        // Only the main account exists at first, and it is preselected.
        compose.waitForText("1 of 1 selected")
        click("Add Account")
        waitFor { compose.onAllNodesWithContentDescription("WhatsApp QR").fetchSemanticsNodes().isNotEmpty() }
        // The newly added instance is the last one on the account.
        val added = server.withState { account().instances.last() }
        server.linkInstance(added.id, "9000000001", "Promo Line")
        // Advances the Compose clock a second per try so the add-account screen's timed checks see
        // the link.
        waitFor { compose.mainClock.advanceTimeBy(1_000); compose.onAllNodesWithText("Promo Line").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Add WhatsApp account").assertDoesNotExist()
        click("Promo Line")
        compose.waitForText("2 of 2 selected")

        fields()[0].performTextReplacement("Diwali offer")
        // Commas, semicolons and newlines separate entries; spaces, hyphens, a leading 0, +91 and
        // 91 all map to 91 plus ten digits. So "98765 43210" and "919876543210" become the same
        // number, and five entries count as four.
        fields()[1].performTextReplacement("98765 43210, 98765-43211;\n09876543212\n+91 98765 43213, 919876543210")
        compose.waitForText("4 / 100 numbers · 2 account(s) selected")
        click("Attach Image")
        // The bytes are arbitrary; the test checks only that the file is uploaded and linked, not
        // its content.
        val file = File(ctx.cacheDir, "offer.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        app!!.onActivity {
            val a = shadowOf(it)
            // Answers the picker the app started, with a URI for that file.
            a.receiveResult(a.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForText("Image attached")
        click("Send to 4 numbers")
        // The confirm dialog names the count and both chosen accounts.
        compose.waitForText("with image to 4 numbers from: Main Line, Promo Line.")
        compose.onNodeWithText("Send").performClick()
        waitForBanner("Campaign queued — 4 message(s)")
        val c = server.withState { account().campaigns.single() }
        assertEquals(listOf("919876543210", "919876543211", "919876543212", "919876543213"), c.numbers)
        assertEquals(listOf(main, added.number), c.accountIds)
        // The image is uploaded first, and the campaign stores its URL on the server.
        assertEquals("${server.url}/uploads/" + server.withState { account().uploads.single().name }, c.media)
        // After queuing, the form is cleared but the account choice stays.
        compose.waitForText("0 / 100 numbers")
        compose.onNodeWithText("Diwali offer").assertDoesNotExist()
        compose.onNodeWithText("Attach Image").assertExists()

        list().performScrollToNode(hasText("Campaign 1"))
        compose.waitForText("0/4 sent")
        compose.onNodeWithText("Queued").assertExists()
        // Progress is changed on the server directly; Refresh must pick it up.
        server.withState { c.sent = 4; c.status = 2 }
        click("Refresh")
        compose.waitForText("4/4 sent")
        compose.onNodeWithText("Done").assertExists()
    }

    @Test fun sendPastTheDailyLimitShowsServerMessageAndKeepsInputs() {
        signIn(); linkMain()
        // Fifty numbers from 9876500000 to 9876500049, sent through the API, use up the daily
        // allowance before the UI send.
        runBlocking { ApiClient.bulkSend(ctx, "First", (0 until 50).joinToString("\n") { "98765%05d".format(it) }) }
        openBulk()
        compose.waitForText("1 of 1 selected")
        fields()[0].performTextReplacement("Second")
        fields()[1].performTextReplacement("9123400000")
        click("Send to 1 numbers")
        compose.onNodeWithText("Send").performClick()
        waitForBanner("Daily limit reached: only 0 more message(s)")
        compose.onNodeWithText("Second").assertExists()
        // The typed text and number stay, and the counter shows a cap of 50.
        compose.onNodeWithText("1 / 50 numbers", substring = true).assertExists()
        // The refused send created no second campaign.
        assertEquals(1, account().campaigns.size)
    }
}
