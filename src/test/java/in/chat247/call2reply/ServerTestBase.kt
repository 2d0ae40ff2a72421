package `in`.chat247.call2reply

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.db.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.shadows.ShadowLooper
import stubs.PanelStub

/**
 * Test support: the panel stand-in runs on 127.0.0.1 and the app reaches it through its own
 * server-URL setting.
 */
abstract class ServerTestBase {
    lateinit var server: PanelStub
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun startServer() {
        // Robolectric keeps static fields from one test to the next: the view-model factory and the
        // database would keep an earlier test's Application (its prefs, server URL and files).
        for (f in listOf(ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance"),
                         AppDatabase::class.java.getDeclaredField("instance")))
            f.apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        server = PanelStub().start()
        Prefs.setServerUrl(ctx, server.url)
    }

    @After fun stopServer() = server.stop()

    /** Registers [username] and logs this device in, storing what the log-in screen stores. */
    fun signIn(username: String = "asha"): ApiClient.LoginResult = runBlocking {
        ApiClient.registerAccount(ctx, "Asha Rao", username, "$username@example.com", "9876543210", "secret1", "secret1", server.url)
        ApiClient.login(server.url, username, "secret1").also {
            Prefs.setApiToken(ctx, it.token); Prefs.setToken(ctx, it.deviceToken)
            Prefs.setUserName(ctx, it.name); Prefs.setUserEmail(ctx, it.email); Prefs.setUserPlan(ctx, it.plan)
        }
    }

    fun account(username: String = "asha") = server.account(username)!!
}

/** Polls [cond] for up to [timeoutMs], running the main looper's due work in between. */
fun waitFor(timeoutMs: Long = 5_000, onTimeout: () -> String = { "" }, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms " + onTimeout() }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** Waits until [text] shows on screen (substring match). */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 5_000) =
    waitFor(timeoutMs, { "for \"$text\"; on screen:\n" + onRoot(useUnmergedTree = true).printToString() }) {
        waitForIdle(); onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

/** Starts MainActivity as the launcher does and lets the splash pass. */
fun ComposeTestRule.launchApp(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { mainClock.advanceTimeBy(2_500) }

/** Opens a bottom-bar tab by its label (other nodes may show the same word). */
fun ComposeTestRule.openTab(label: String) =
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
