/*
 * Drives the inbox and chat screens end to end under Robolectric. Each test first seeds the local
 * PanelStub server with a linked WhatsApp instance and delivered messages, then launches
 * MainActivity. It clicks and types through Compose semantics and checks both what is on screen
 * and what the server has stored. The seeding must happen before launchApp, because the screens
 * load their lists from the server. Between steps, waitFor idles the main looper, so posted and
 * delayed work such as polls and slowed responses can finish.
 */
package `in`.chat247.call2reply

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import `in`.chat247.call2reply.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The conversation id the server stores for messages delivered from 919822222222; tests use it to
 * look that chat up on the server and to address pushes to it.
 */
const val RAVI_CHAT = "919822222222@s.whatsapp.net"

/** Signs in as a new user with onboarding done, creates and links the main WhatsApp instance; returns its id. */
fun ServerTestBase.linkMainWhatsApp(): String {
    // signIn must run before waInit, which gets only the context; the !! fails the test at once if
    // init returns null.
    signIn(); Prefs.setOnboardingDone(ctx)
    val id = runBlocking { ApiClient.waInit(ctx) }!!.instanceId
    // Marks the instance as linked to this number and profile name, as a phone would; "Asha Shop"
    // is the label tests later click to switch back to this instance.
    server.linkInstance(id, "919000000001", "Asha Shop")
    return id
}

/**
 * Exact, non-asserting match (substring is off), so it can sit inside assertTrue, negations and
 * waitFor conditions without throwing.
 */
fun ComposeTestRule.onScreen(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** The inbox and a chat, through MainActivity as the app joins them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class InboxChatTest : ServerTestBase() {
    // An empty rule launches nothing; each test seeds the server and then calls launchApp itself.
    @get:Rule val compose = createEmptyComposeRule()

    // Waits for a known row rather than the tab, since the list fills only after its fetch
    // returns.
    private fun openInbox(text: String) {
        compose.openTab("Inbox")
        compose.waitForText(text)
    }

    @Test fun inboxListsSearchesSwitchesInstancesAndOpensAChat() {
        val main = linkMainWhatsApp()
        // Two messages from Ravi and one from Meena, so the inbox should show Ravi's latest text
        // with a count of 2 and Meena with 1.
        server.deliverMessage(main, "919822222222", "Ravi Kumar", "Hello")
        server.deliverMessage(main, "919822222222", "Ravi Kumar", "Are you open today?")
        server.deliverMessage(main, "919833333333", "Meena", "Price list please")
        val bulk = runBlocking { ApiClient.addBulkAccount(ctx) }.first!!
        server.linkInstance(bulk, "919000000002", "Promo Line")
        // Kiran writes only to the bulk instance, so Kiran must stay hidden until that instance is
        // chosen.
        server.deliverMessage(bulk, "919844444444", "Kiran", "Stop messages")

        compose.launchApp()
        compose.waitForText("Settings")
        openInbox("Meena")
        assertTrue(compose.onScreen("Are you open today?") && compose.onScreen("2") && compose.onScreen("1"))
        assertTrue(!compose.onScreen("Kiran"))

        // Lower-case "meen" must still match "Meena", so the name filter ignores case.
        compose.onNodeWithText("Search name or number").performTextInput("meen")
        waitFor { !compose.onScreen("Ravi Kumar") && compose.onScreen("Meena") }
        // The field is found by its set-text action because the placeholder text is gone once
        // something is typed; "98222" matches part of Ravi's number, not a name.
        compose.onNode(hasSetTextAction()).performTextReplacement("98222")
        waitFor { compose.onScreen("Ravi Kumar") && !compose.onScreen("Meena") }
        // Clearing the filter restores the full list before the instance switching below.
        compose.onNode(hasSetTextAction()).performTextReplacement("")

        compose.onNodeWithText("Promo Line").performClick()
        compose.waitForText("Kiran")
        assertTrue(!compose.onScreen("Meena"))
        compose.onNodeWithText("Asha Shop").performClick()
        compose.waitForText("Ravi Kumar")
        // A slow fetch for the instance left behind must not replace the chosen one's chats.
        val asked = CopyOnWriteArrayList<String>()
        // Records every request and holds back only those for the bulk instance, by one second.
        server.delayFor = { asked += it; if ("instance_id=$bulk" in it) 1_000L else 0L }
        compose.onNodeWithText("Promo Line").performClick()
        // The bulk fetch is now in flight and held back, so switching away races it.
        waitFor { asked.any { "instance_id=$bulk" in it } }
        compose.onNodeWithText("Asha Shop").performClick()
        waitFor { asked.any { "instance_id=$main" in it } }
        // Sleeps past the one-second delay, so the stale bulk response arrives after the main one.
        Thread.sleep(1_500)
        waitFor { compose.onScreen("Ravi Kumar") }
        assertTrue(!compose.onScreen("Kiran"))

        compose.onNodeWithText("Ravi Kumar").performClick()
        // The chat shows only Ravi's two messages, not other conversations.
        compose.waitForText("Hello")
        assertTrue(compose.onScreen("Are you open today?") && !compose.onScreen("Meena"))
    }

    @Test fun chatPagesRepliesMarksReadPollsAndKeepsItsCache() {
        val main = linkMainWhatsApp()
        // Timestamps are in seconds, 1,000 s in the past, so all seeded messages are older than
        // anything sent later.
        val start = System.currentTimeMillis() / 1000 - 1_000
        for (i in 1..45) {
            // Message i gets time start+i, so msg 1 is oldest and msg 45 newest, with no ties.
            server.clock = { start + i }
            server.deliverMessage(main, "919822222222", "Ravi Kumar", "msg $i")
        }
        // Real time again, so messages delivered later sort after the 45.
        server.clock = { System.currentTimeMillis() / 1000 }
        // Reads the unread count and a copy of the messages through withState, so the result does
        // not change while the test looks at it.
        fun chat() = server.withState { server.instance(main)!!.conversation(RAVI_CHAT)!!.let { it.unreadCount to it.messages.toList() } }

        compose.launchApp()
        compose.waitForText("Settings")
        openInbox("Ravi Kumar")
        // All 45 messages are unread before the chat is opened.
        assertTrue(compose.onScreen("45"))
        compose.onNodeWithText("Ravi Kumar").performClick()
        waitFor { compose.onScreen("msg 45") }
        // Opening the chat must clear the unread count on the server, not only on screen.
        waitFor { chat().first == 0 }

        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // The first page holds the 20 newest, msg 26 to msg 45, so msg 25 is absent.
        assertTrue(compose.onScreen("msg 26") && !compose.onScreen("msg 25"))
        compose.onNodeWithText("Load earlier messages").performClick()
        // The next page brings msg 6 to msg 25.
        waitFor { compose.onScreen("msg 6") }

        server.deliverMessage(main, "919822222222", "Ravi Kumar", "Still there?")
        // The new message is not pushed to the open chat; it appears only after the next poll.
        assertTrue(!compose.onScreen("Still there?"))
        // Advances the main looper by five seconds so the chat's scheduled poll runs.
        ShadowLooper.idleMainLooper(5_000, TimeUnit.MILLISECONDS)
        waitFor { compose.onScreen("Still there?") }
        // The poll reloads page 1; the next older page is still the third.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNodeWithText("Load earlier messages").performClick()
        waitFor { compose.onScreen("msg 1") }

        compose.onNode(hasSetTextAction()).performTextInput("We open at 10")
        compose.onNodeWithContentDescription("Send").performClick()
        // Checks that the server stored the reply as sent by the account, not only that it was
        // drawn.
        waitFor { chat().second.any { it.fromMe && it.text == "We open at 10" } }
        waitFor { compose.onScreen("We open at 10") }
        val mine = compose.onNodeWithText("We open at 10").fetchSemanticsNode().boundsInRoot
        val theirs = compose.onNodeWithText("Still there?").fetchSemanticsNode().boundsInRoot
        // Own messages sit to the right of incoming ones, with no horizontal overlap.
        assertTrue(mine.left > theirs.right)

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Ravi Kumar")
        // With the server down, reopening the chat can only show what the app kept locally.
        server.stop()
        compose.onNodeWithText("Ravi Kumar").performClick()
        waitFor { compose.onScreen("We open at 10") }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        // The cached chat still holds the oldest page (msg 1), not just page 1.
        assertTrue(compose.onScreen("Ravi Kumar") && compose.onScreen("msg 1"))
    }
}
