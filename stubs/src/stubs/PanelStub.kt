// Stand-in of the panel server for tests and the start example (not the real server).
// The server itself: start/stop, routing, token check, the calls that play the outside world,
// and the background sender of bulk campaigns.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

internal const val CS = "/api/v2/callsync/"

private class Route(val auth: Boolean, val run: PanelStub.(Call) -> Reply)

/** In-memory panel server on 127.0.0.1. All state is guarded by [lock]. */
class PanelStub {
    val lock = Any()
    internal val accounts = LinkedHashMap<String, Account>()
    internal val uploads = HashMap<String, Upload>()
    private val counters = HashMap<String, Int>()
    private val random = SecureRandom()

    /** Gap between two sends of each bulk campaign. */
    @Volatile var sendGapMs = 1000L
    /** Bulk messages one WhatsApp instance may send per day. */
    @Volatile var dailyLimit = 50
    /** Current time in epoch seconds; tests may move it. */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() / 1000 }
    /** Time zone that decides what "today" is. */
    @Volatile var zone: ZoneId = ZoneId.systemDefault()
    /** Milliseconds that a request waits before it is served, by its path and query: a slow network. */
    @Volatile var delayFor: (String) -> Long = { 0L }

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var sender: ScheduledExecutorService? = null

    val url: String get() = "http://127.0.0.1:${checkNotNull(server) { "PanelStub is not started" }.address.port}"

    private val routes: Map<String, Route> = mapOf(
        "POST /api/v2/auth/register" to Route(false, PanelStub::register),
        "POST /api/v2/auth/login" to Route(false, PanelStub::login),
        "GET ${CS}mobile-sso" to Route(false, PanelStub::mobileSso),
        "POST ${CS}call-event" to Route(true, PanelStub::callEvent),
        "GET ${CS}stats" to Route(true, PanelStub::stats),
        "GET ${CS}history" to Route(true, PanelStub::history),
        "GET ${CS}chart" to Route(true, PanelStub::chart),
        "GET ${CS}home" to Route(true, PanelStub::home),
        "GET ${CS}exclusions" to Route(true, PanelStub::exclusions),
        "POST ${CS}exclusions/add" to Route(true, PanelStub::addExclusion),
        "POST ${CS}exclusions/remove" to Route(true, PanelStub::removeExclusion),
        "GET ${CS}plans" to Route(true, PanelStub::plans),
        "POST ${CS}device/fcm-token" to Route(true, PanelStub::fcmToken),
        "POST ${CS}device/delete-self" to Route(true, PanelStub::deleteSelf),
        "POST ${CS}wa/init" to Route(true, PanelStub::waInit),
        "GET ${CS}wa/status" to Route(true, PanelStub::waStatus),
        "GET ${CS}wa/qr" to Route(true, PanelStub::waQr),
        "POST ${CS}wa/pairing" to Route(true, PanelStub::waPairing),
        "POST ${CS}wa/disconnect" to Route(true, PanelStub::waDisconnect),
        "GET ${CS}bulk/accounts" to Route(true, PanelStub::bulkAccounts),
        "POST ${CS}bulk/account/add" to Route(true, PanelStub::bulkAdd),
        "POST ${CS}bulk/account/check" to Route(true, PanelStub::bulkCheck),
        "POST ${CS}bulk/upload" to Route(true, PanelStub::bulkUpload),
        "POST ${CS}bulk/send" to Route(true, PanelStub::bulkSend),
        "GET ${CS}bulk/campaigns" to Route(true, PanelStub::bulkCampaigns),
        "GET ${CS}inbox/instances" to Route(true, PanelStub::inboxInstances),
        "GET ${CS}inbox/conversations" to Route(true, PanelStub::inboxConversations),
        "GET ${CS}inbox/messages" to Route(true, PanelStub::inboxMessages),
        "POST ${CS}inbox/send" to Route(true, PanelStub::inboxSend),
        "POST ${CS}inbox/mark-read" to Route(true, PanelStub::inboxMarkRead),
    )

    fun start(): PanelStub {
        check(server == null) { "PanelStub is already started" }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        pool = Executors.newFixedThreadPool(4, daemon("panel-http"))
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        sender = Executors.newSingleThreadScheduledExecutor(daemon("panel-sender")).also { scheduleSend(it) }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
        pool?.shutdownNow()
        pool = null
        sender?.shutdownNow()
        sender = null
    }

    // ── read access for tests ───────────────────────────────────────────────

    fun account(username: String): Account? = synchronized(lock) { accounts[username] }

    fun instance(instanceId: String): Instance? = synchronized(lock) { findInstance(instanceId)?.second }

    /** Runs [block] under the state lock, for reading lists that the server may change meanwhile. */
    fun <T> withState(block: () -> T): T = synchronized(lock, block)

    // ── the parts that cannot be rebuilt ────────────────────────────────────

    /** A phone linked [instanceId] (QR scanned or pairing code typed): it is connected from now on. */
    fun linkInstance(instanceId: String, phone: String, name: String) {
        synchronized(lock) {
            val inst = requireNotNull(findInstance(instanceId)) { "Unknown instance $instanceId" }.second
            inst.phone = normalizeNumber(phone)
            inst.name = name
            inst.connected = true
            inst.pairing = null
        }
    }

    /** A contact wrote to [instanceId]: an incoming, unread message in chat "<fromPhone>@s.whatsapp.net". */
    fun deliverMessage(instanceId: String, fromPhone: String, name: String, text: String) {
        synchronized(lock) {
            val inst = requireNotNull(findInstance(instanceId)) { "Unknown instance $instanceId" }.second
            check(inst.connected) { "Instance $instanceId is not connected" }
            val conv = conversation(inst, chatIdOf(fromPhone), name)
            if (name.isNotBlank()) conv.name = name
            addMessage(conv, fromMe = false, text = text, mediaUrl = "")
            conv.unreadCount++
        }
    }

    // ── helpers for the handlers (called with the lock held) ────────────────

    internal fun now(): Long = clock()

    internal fun dayOf(epochSeconds: Long): LocalDate = Instant.ofEpochSecond(epochSeconds).atZone(zone).toLocalDate()

    internal fun next(kind: String): Int = counters.merge(kind, 1, Int::plus)!!

    internal fun hex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    internal fun randomChar(alphabet: String): Char = alphabet[random.nextInt(alphabet.length)]

    internal fun findInstance(id: String): Pair<Account, Instance>? =
        accounts.values.firstNotNullOfOrNull { acc -> acc.instances.find { it.id == id }?.let { acc to it } }

    internal fun chatIdOf(phone: String): String = normalizeNumber(phone) + "@s.whatsapp.net"

    internal fun conversation(inst: Instance, chatId: String, name: String): Conversation =
        inst.conversation(chatId) ?: Conversation(next("conversation"), chatId, name.ifBlank { chatId.substringBefore('@') })
            .also { inst.conversations += it }

    internal fun addMessage(conv: Conversation, fromMe: Boolean, text: String, mediaUrl: String): Message {
        val seq = next("message")
        return Message("msg_$seq", conv.chatId, fromMe, text, mediaUrl, now(), seq).also { conv.messages += it }
    }

    // ── HTTP plumbing ────────────────────────────────────────────────────────

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: ApiError) {
            errorReply(e.status, e.message)
        } catch (e: Exception) {
            errorReply(500, "Server error: $e")
        }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1L else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
        exchange.close()
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.path.trimEnd('/')
        val body = exchange.requestBody.readBytes()
        Thread.sleep(delayFor(exchange.requestURI.toString()))
        if (method == "GET" && path.startsWith("/uploads/")) {
            val upload = synchronized(lock) { uploads[path.removePrefix("/uploads/")] } ?: fail(404, "Not found.")
            return Reply(200, upload.contentType, upload.bytes)
        }
        val route = routes["$method $path"] ?: fail(404, "Not found: $method $path")
        val call = Call(method, path, parseQuery(exchange.requestURI.rawQuery), exchange.requestHeaders, body)
        synchronized(lock) {
            if (route.auth) authorize(call)
            return route.run(this, call)
        }
    }

    private fun authorize(call: Call) {
        val token = call.headers.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
        if (token.isNotEmpty()) for (acc in accounts.values) {
            val device = acc.devices.find { it.token == token } ?: continue
            call.account = acc
            call.device = device
            return
        }
        fail(401, "Unauthorized")
    }

    // ── bulk sender ──────────────────────────────────────────────────────────

    private fun scheduleSend(exec: ScheduledExecutorService) {
        try {
            exec.schedule({
                try { synchronized(lock) { sendTick() } } finally { scheduleSend(exec) }
            }, sendGapMs.coerceAtLeast(1), TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            // stopped
        }
    }

    /** Sends the next message of every unfinished campaign. */
    private fun sendTick() {
        for (acc in accounts.values) for (campaign in acc.campaigns) {
            if (campaign.status == 2) continue
            val (number, instanceNumber) = campaign.assignments[campaign.sent + campaign.failed]
            val inst = acc.instances.find { it.number == instanceNumber }
            if (inst == null || !inst.connected) {
                campaign.failed++
            } else {
                addMessage(conversation(inst, chatIdOf(number), ""), fromMe = true, text = campaign.message, mediaUrl = campaign.media)
                campaign.sent++
            }
            campaign.status = if (campaign.sent + campaign.failed == campaign.total) 2 else 1
        }
    }

    private fun daemon(name: String) = ThreadFactory { r -> Thread(r, name).apply { isDaemon = true } }
}
