/*
 * Runs each group of ApiClient calls against the in-memory panel server from ServerTestBase, with
 * one test per group. Most tests sign in first. They then check both the parsed reply and what the
 * server stored, read through account() or server.withState. linkedInstance gives a connected main
 * instance to the tests that need automatic replies or an inbox. The last test gets the token
 * refused and then stops the server, which pins each method's failure value.
 */
package `in`.chat247.call2reply.api

import android.util.Base64
import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.ServerTestBase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each ApiClient job group against the panel stand-in, and the failure values the blocks document. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest : ServerTestBase() {

    /**
     * Creates the main instance through waInit, has the server link it as connected under the name
     * Shop, and returns its id.
     */
    private fun linkedInstance(): String = runBlocking {
        val id = ApiClient.waInit(ctx)!!.instanceId
        server.linkInstance(id, "919000000001", "Shop")
        id
    }

    @Test fun registerAndLogIn() = runBlocking {
        val bad = ApiClient.registerAccount(ctx, "A", "a", "a@x.in", "9876543210", "one", "two", server.url)
        // The server checks the two passwords before it takes the username, so this refusal leaves
        // the username a free for the next line.
        assertEquals("error" to "Passwords do not match.", bad.status to bad.message)
        assertEquals("success", ApiClient.registerAccount(ctx, "A", "a", "a@x.in", "9876543210", "pw", "pw", server.url).status)
        // A wrong password comes back as a 401 whose text sits under messages.error, and the
        // client surfaces it as errorMsg.
        assertEquals("Invalid username or password.", ApiClient.login(server.url, "a", "nope").errorMsg)
        val ok = ApiClient.login(server.url, "a", "pw")
        assertTrue(ok.success)
        // Each login adds one device on the server, so a single login leaves exactly the returned
        // token.
        assertEquals(listOf(ok.deviceToken), account("a").deviceTokens)
        assertEquals("A" to "Starter", ok.name to ok.plan)
        val url = server.url
        server.stop()
        assertEquals("Network error. Check your connection.", ApiClient.login(url, "a", "pw").errorMsg)
    }

    @Test fun callEventsFeedStatsHistoryAndChart() = runBlocking {
        signIn()
        // The server stores mobile only trimmed, so the normalised forms expected in history below
        // come from the client.
        assertTrue(ApiClient.sendCallEvent(ctx, "98765 43210", "missed", 0))
        assertTrue(ApiClient.sendCallEvent(ctx, "09876543211", "incoming", 30))
        assertTrue(ApiClient.sendCallEvent(ctx, "919876543212", "outgoing", 12))
        val stats = ApiClient.getStats(ctx)!!
        // Automations stay at 0 because no instance is linked in this test, so the server triggers
        // no reply.
        assertEquals(listOf(3, 1, 1, 0, 3), with(stats) { listOf(totalToday, missedToday, incomingToday, automationsToday, totalLifetime) })
        val history = ApiClient.getHistory(ctx)
        // History is newest first, because the server reverses the events before paging.
        assertEquals(listOf("919876543212", "919876543211", "919876543210"), history.map { it.mobile })
        assertEquals(30, history[1].duration)
        // Page 2 with limit 2 drops (2 - 1) * 2 = 2 of the 3 events and keeps the one that is
        // left.
        assertEquals(1, ApiClient.getHistory(ctx, page = 2, limit = 2).size)
        val chart = ApiClient.getChart(ctx)
        assertEquals(7, chart.size)
        // The chart covers seven days, oldest first and ending today, so the last entry holds
        // today's 3 calls and 1 missed.
        assertEquals(3 to 1, chart.last().total to chart.last().missed)
    }

    @Test fun whatsAppConnectFlow() = runBlocking {
        signIn()
        val init = ApiClient.waInit(ctx)!!
        assertEquals("pending", init.status)
        val png = Base64.decode(ApiClient.waQr(ctx, init.instanceId), Base64.DEFAULT)
        // Every PNG file has the letters PNG in bytes 1 to 3, so this checks that the decoded QR
        // is a PNG image.
        assertEquals("PNG", String(png, 1, 3))
        val pairing = ApiClient.waPairing(ctx, init.instanceId, "919876543210")!!
        assertEquals(9, pairing.code.length)
        assertEquals(60, pairing.expiresIn)
        assertNull(ApiClient.waPairing(ctx, init.instanceId, "123"))
        server.linkInstance(init.instanceId, "919876543210", "Asha")
        assertEquals(ApiClient.WaStatusResult("connected", "919876543210", "Asha"), ApiClient.waStatus(ctx, init.instanceId))
        assertTrue(ApiClient.waDisconnect(ctx))
        assertEquals("pending", ApiClient.waStatus(ctx, init.instanceId).status)
        Prefs.setToken(ctx, "expired")
        // A refused token still yields a result with status unauthorized. In the last test the
        // server is unreachable, and there waInit gives null instead.
        assertEquals("unauthorized", ApiClient.waInit(ctx)!!.status)
        assertEquals("unauthorized", ApiClient.waStatus(ctx, init.instanceId).status)
    }

    @Test fun bulkAccountsUploadSendAndCampaigns() = runBlocking {
        signIn()
        val main = linkedInstance()
        val (added, _) = ApiClient.addBulkAccount(ctx)
        assertEquals("pending", ApiClient.checkBulkAccount(ctx, added!!))
        server.linkInstance(added, "919000000002", "Second")
        assertEquals("connected", ApiClient.checkBulkAccount(ctx, added))
        val accounts = ApiClient.getBulkAccounts(ctx)!!
        // The expected order is the main instance first, then the bulk one just added.
        assertEquals(listOf(main, added), accounts.map { it.ids })
        val url = ApiClient.uploadBulkImage(ctx, byteArrayOf(1, 2, 3), "Photo.PNG")!!
        assertTrue(url.endsWith(".png"))
        val sent = ApiClient.bulkSend(ctx, "Hello", "9876543210\n9876543211", listOf(accounts[1].id), "Diwali", url)
        // Two numbers split by a newline make a campaign of 2; accounts[1] is the added bulk
        // account, passed by its int id.
        assertEquals(ApiClient.BulkSendResult(true, "Campaign queued", 2), sent)
        val campaign = ApiClient.getBulkCampaigns(ctx).single()
        assertEquals("Diwali" to 2, campaign.name to campaign.total)
        assertEquals(url, server.withState { account().campaigns.single().media })
        // Sixty ten-digit numbers, 9876543200 to 9876543259, are refused with a daily-limit
        // message rather than queued.
        val refused = ApiClient.bulkSend(ctx, "Hi", (0 until 60).joinToString(",") { "98765432%02d".format(it) }, listOf(accounts[1].id))
        assertFalse(refused.success)
        assertTrue(refused.message.startsWith("Daily limit reached"))
    }

    @Test fun exclusionsAddListRemove() = runBlocking {
        signIn()
        assertTrue(ApiClient.addExclusion(ctx, "9876543210", "Boss"))
        assertFalse(ApiClient.addExclusion(ctx, ""))
        val item = ApiClient.getExclusions(ctx)!!.single()
        // The server normalises the stored number, so ten digits get 91 in front.
        assertEquals("919876543210" to "Boss", item.mobile to item.name)
        assertTrue(ApiClient.removeExclusion(ctx, item.id))
        // The result is an empty list, not null; null is what a failed request gives.
        assertEquals(emptyList<ApiClient.ExclusionItem>(), ApiClient.getExclusions(ctx))
    }

    @Test fun inboxConversationsMessagesSendAndRead() = runBlocking {
        signIn()
        val inst = linkedInstance()
        server.deliverMessage(inst, "919811111111", "Meera", "Is the shop open?")
        assertEquals(listOf(InstanceItem(inst, "Shop", true, null)), ApiClient.getInboxInstances(ctx))
        val conv = ApiClient.getInboxConversations(ctx, inst, search = "meer").single()
        assertEquals(Triple("Meera", "Is the shop open?", 1), Triple(conv.name, conv.lastMessage, conv.unreadCount))
        assertTrue(ApiClient.sendInboxMessage(ctx, inst, conv.chatId, "Yes, till 9"))
        // Messages come oldest first: Meera's incoming message, then the reply just sent.
        assertEquals(listOf(false, true), ApiClient.getInboxMessages(ctx, inst, conv.chatId).map { it.fromMe })
        assertTrue(ApiClient.markInboxRead(ctx, inst, conv.chatId))
        assertEquals(0, ApiClient.getInboxConversations(ctx, inst).single().unreadCount)
        assertTrue(ApiClient.registerFcmToken(ctx, "push-1"))
        assertEquals(listOf("push-1"), account().fcmTokens)
    }

    @Test fun homeAndPlans() = runBlocking {
        signIn()
        linkedInstance()
        ApiClient.sendCallEvent(ctx, "9876543210", "missed", 0)
        val home = ApiClient.getHome(ctx)!!
        // On a new trial, the trial ends 7 * 86400 s after creation and the server rounds up, so
        // daysLeft is (604800 + 86399) / 86400 = 7. The missed call sends one reply because the
        // main instance is connected.
        assertEquals(listOf<Any>("Asha Rao", "Starter", true, 7, true, 1, 1, 1), with(home) {
            listOf(name, plan, isTrial, daysLeft, waConnected, todayCalls, todayReplies, activeDevices) })
        val plans = ApiClient.getPlans(ctx)!!
        assertEquals("Starter", plans.currentName)
        assertEquals(listOf("1"), plans.plans.filter { it.isCurrent }.map { it.ids })
        assertEquals(799.0, plans.plans[1].priceAnnually, 0.0)
    }

    @Test fun refusedTokenAndServerDownGiveEachBlocksFailureValue() = runBlocking {
        signIn()
        // Removing this device on the server makes its token refused for the calls below.
        assertTrue(ApiClient.deleteSelfDevice(ctx))
        assertNull(ApiClient.getHome(ctx))
        assertNull(ApiClient.getStats(ctx))
        assertFalse(ApiClient.sendCallEvent(ctx, "9876543210", "missed", 0))
        server.stop()
        assertNull(ApiClient.waInit(ctx))
        // waStatus falls back to pending rather than null.
        assertEquals("pending", ApiClient.waStatus(ctx, "x").status)
        assertNull(ApiClient.getPlans(ctx))
        assertNull(ApiClient.getExclusions(ctx))
        assertNull(ApiClient.getBulkAccounts(ctx))
        assertNull(ApiClient.addBulkAccount(ctx).first)
        assertNull(ApiClient.uploadBulkImage(ctx, byteArrayOf(1), "a.jpg"))
        assertEquals(emptyList<CallLogItem>(), ApiClient.getHistory(ctx))
        assertEquals(emptyList<ConversationItem>(), ApiClient.getInboxConversations(ctx, "x"))
        // bulkSend still returns a result that carries a message.
        assertNotNull(ApiClient.bulkSend(ctx, "m", "9876543210").message)
    }
}
