/*
 * Exposes the panel's HTTP calls as suspend functions. Each one moves onto Dispatchers.IO, passes
 * its arguments to a blocking function with the same name plus a Block suffix, and returns that
 * function's result unchanged. The OkHttpClient and JSON media type are declared internal, so the
 * whole module can reuse one configured instance with 15-second connect and read timeouts. The
 * nested data classes are the typed results these calls return. normalizeMobile is a standalone
 * helper that reduces a phone number to digits with the 91 country prefix.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * HTTP client for the C2R panel API.
 *
 * All public methods are suspend functions. Each one switches to Dispatchers.IO
 * internally, so callers on Dispatchers.Main never need to wrap them with
 * withContext themselves.
 */
object ApiClient {

    private const val TAG = "C2R/API"

    // ── Internal OkHttp client ─────────────────────────────────────────────

    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Media type for JSON request bodies with a UTF-8 charset. Like the client above, it is
     * internal, so the module can see it but code outside the module cannot.
     */
    internal val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    // ══════════════════════════════════════════════════════════════════════
    //  Data models
    // ══════════════════════════════════════════════════════════════════════

    data class WaInitResult(
        val status: String,
        val instanceId: String,
        val phone: String,
        val name: String
    )

    data class WaStatusResult(
        val status: String,
        val phone: String,
        val name: String
    )

    data class PairingResult(val code: String, val issuedAt: Long, val expiresIn: Int)

    data class LoginResult(
        val success: Boolean,
        val token: String,
        val deviceToken: String,
        val name: String,
        val email: String,
        val plan: String,
        val errorMsg: String
    )

    data class RegisterResult(val status: String, val message: String)

    data class HomeData(
        val name: String,
        val email: String,
        val plan: String,
        val isTrial: Boolean,
        val daysLeft: Int,
        val hasCallsync: Boolean,
        val waConnected: Boolean,
        val waPhone: String,
        val waName: String,
        val todayCalls: Int,
        val todayMissed: Int,
        val todayIncoming: Int,
        val todayOutgoing: Int,
        val todayReplies: Int,
        val lifetimeCalls: Int,
        val lifetimeReplies: Int,
        val activeDevices: Int
    )

    data class BulkAccount(val id: Int, val ids: String, val name: String, val phone: String)

    data class BulkSendResult(val success: Boolean, val message: String, val recipients: Int)

    data class BulkCampaign(
        val ids: String,
        val name: String,
        val sent: Int,
        val failed: Int,
        val total: Int,
        val status: Int,
        val created: Long
    )

    data class ExclusionItem(val id: Int, val mobile: String, val name: String)

    data class PlanItem(
        val ids: String,
        val name: String,
        val description: String,
        val priceMonthly: Double,
        val priceAnnually: Double,
        val hasCallsync: Boolean,
        val isCurrent: Boolean
    )

    /**
     * Holds a summary of the caller's current plan next to the full plan list, and each PlanItem
     * also carries its own isCurrent flag.
     */
    data class PlansData(
        val currentName: String,
        val currentIsTrial: Boolean,
        val currentDaysLeft: Int,
        val plans: List<PlanItem>
    )

    // ══════════════════════════════════════════════════════════════════════
    //  PUBLIC API — suspend functions (call from coroutines)
    // ══════════════════════════════════════════════════════════════════════

    suspend fun sendCallEvent(ctx: Context, mobile: String, eventType: String, duration: Int): Boolean =
        withContext(Dispatchers.IO) { sendCallEventBlock(ctx, mobile, eventType, duration) }

    /**
     * The nullable result from getStatsBlock is passed through as is, so callers must handle null.
     */
    suspend fun getStats(ctx: Context): StatsResponse? = withContext(Dispatchers.IO) { getStatsBlock(ctx) }

    /**
     * By default this asks for the first page of 20 items, and both values go to getHistoryBlock
     * unchanged.
     */
    suspend fun getHistory(ctx: Context, page: Int = 1, limit: Int = 20): List<CallLogItem> =
        withContext(Dispatchers.IO) { getHistoryBlock(ctx, page, limit) }

    suspend fun getChart(ctx: Context): List<ChartDay> = withContext(Dispatchers.IO) { getChartBlock(ctx) }

    suspend fun waInit(ctx: Context): WaInitResult? = withContext(Dispatchers.IO) { waInitBlock(ctx) }

    /**
     * Unlike waInit and waQr, the return type is non-null, so callers always get a result object
     * rather than null.
     */
    suspend fun waStatus(ctx: Context, instanceId: String): WaStatusResult =
        withContext(Dispatchers.IO) { waStatusBlock(ctx, instanceId) }

    suspend fun waQr(ctx: Context, instanceId: String): String? =
        withContext(Dispatchers.IO) { waQrBlock(ctx, instanceId) }

    suspend fun waPairing(ctx: Context, instanceId: String, phone: String): PairingResult? =
        withContext(Dispatchers.IO) { waPairingBlock(ctx, instanceId, phone) }

    suspend fun waDisconnect(ctx: Context): Boolean = withContext(Dispatchers.IO) { waDisconnectBlock(ctx) }

    suspend fun deleteSelfDevice(ctx: Context): Boolean = withContext(Dispatchers.IO) { deleteSelfDeviceBlock(ctx) }

    suspend fun registerAccount(
        ctx: Context, name: String, username: String, email: String,
        whatsappNumber: String, password: String, confirmPassword: String, serverUrl: String
    ): RegisterResult = withContext(Dispatchers.IO) {
        // The arguments are passed in a different order from this function's signature: serverUrl
        // comes first and ctx is not passed at all. Every forwarded value is a String, so a
        // mismatch with registerAccountBlock's parameter order would still compile and would send
        // fields under the wrong names.
        registerAccountBlock(serverUrl, name, username, email, whatsappNumber, password, confirmPassword)
    }

    suspend fun getInboxInstances(ctx: Context): List<InstanceItem> =
        withContext(Dispatchers.IO) { getInboxInstancesBlock(ctx) }

    /**
     * By default this requests the first page with an empty search string, and both values are
     * forwarded as given.
     */
    suspend fun getInboxConversations(ctx: Context, instanceId: String, page: Int = 1, search: String = ""): List<ConversationItem> =
        withContext(Dispatchers.IO) { getInboxConversationsBlock(ctx, instanceId, page, search) }

    suspend fun getInboxMessages(ctx: Context, instanceId: String, chatId: String, page: Int = 1): List<MessageItem> =
        withContext(Dispatchers.IO) { getInboxMessagesBlock(ctx, instanceId, chatId, page) }

    suspend fun sendInboxMessage(ctx: Context, instanceId: String, chatId: String, message: String): Boolean =
        withContext(Dispatchers.IO) { sendInboxMessageBlock(ctx, instanceId, chatId, message) }

    suspend fun markInboxRead(ctx: Context, instanceId: String, chatId: String): Boolean =
        withContext(Dispatchers.IO) { markInboxReadBlock(ctx, instanceId, chatId) }

    suspend fun registerFcmToken(ctx: Context, fcmToken: String): Boolean =
        withContext(Dispatchers.IO) { registerFcmTokenBlock(ctx, fcmToken) }

    suspend fun getHome(ctx: Context): HomeData? = withContext(Dispatchers.IO) { getHomeBlock(ctx) }
    suspend fun getBulkAccounts(ctx: Context): List<BulkAccount>? = withContext(Dispatchers.IO) { getBulkAccountsBlock(ctx) }
    /**
     * accountIds, campaignName and mediaUrl default to empty values and are forwarded as they are,
     * so what an empty value means is decided by bulkSendBlock.
     */
    suspend fun bulkSend(ctx: Context, message: String, numbers: String, accountIds: List<Int> = emptyList(), campaignName: String = "", mediaUrl: String = ""): BulkSendResult =
        withContext(Dispatchers.IO) { bulkSendBlock(ctx, message, numbers, accountIds, campaignName, mediaUrl) }
    suspend fun getBulkCampaigns(ctx: Context, limit: Int = 20): List<BulkCampaign> =
        withContext(Dispatchers.IO) { getBulkCampaignsBlock(ctx, limit) }
    suspend fun addBulkAccount(ctx: Context): Pair<String?, String> = withContext(Dispatchers.IO) { addBulkAccountBlock(ctx) }
    /**
     * The call passes account first and ctx last, which is the reverse of this function's
     * signature. uploadBulkImage, removeExclusion and login below also reorder their arguments, so
     * check each block's parameter order when editing these calls.
     */
    suspend fun checkBulkAccount(ctx: Context, account: String): String =
        withContext(Dispatchers.IO) { checkBulkAccountBlock(account, ctx) }
    /**
     * In the block call, fileName comes before bytes, the reverse of this signature.
     */
    suspend fun uploadBulkImage(ctx: Context, bytes: ByteArray, fileName: String): String? =
        withContext(Dispatchers.IO) { uploadBulkImageBlock(fileName, bytes, ctx) }
    suspend fun getExclusions(ctx: Context): List<ExclusionItem>? = withContext(Dispatchers.IO) { getExclusionsBlock(ctx) }
    suspend fun addExclusion(ctx: Context, mobile: String, name: String = ""): Boolean =
        withContext(Dispatchers.IO) { addExclusionBlock(ctx, mobile, name) }
    /**
     * In the block call, id comes before ctx.
     */
    suspend fun removeExclusion(ctx: Context, id: Int): Boolean = withContext(Dispatchers.IO) { removeExclusionBlock(id, ctx) }

    suspend fun getPlans(ctx: Context): PlansData? = withContext(Dispatchers.IO) { getPlansBlock(ctx) }

    /**
     * The call passes username, password, serverUrl, which moves serverUrl from first to last. All
     * three are Strings, so a wrong order here would still compile and would send the wrong
     * values.
     */
    suspend fun login(serverUrl: String, username: String, password: String): LoginResult =
        withContext(Dispatchers.IO) { loginBlock(username, password, serverUrl) }

    // ── URL-encode helper ─────────────────────────────────────────────────

    internal fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8")

    // ── Normalize mobile to bare digits with country code ─────────────────

    fun normalizeMobile(raw: String): String {
        // Only digit characters are kept, so spaces, dashes, parentheses and a leading plus sign
        // are dropped. Empty or digit-free input becomes an empty string, which falls through to
        // the else branch and is returned as is.
        val digits = raw.filter { it.isDigit() }
        return when {
            // A bare ten-digit number gets 91 added in front, so 98765 43210 becomes 919876543210.
            digits.length == 10 -> "91$digits"
            // An eleven-digit number that starts with a trunk zero loses the zero before 91 is
            // added, so 09876543210 becomes 919876543210.
            digits.length == 11 && digits.startsWith("0") -> "91${digits.drop(1)}"
            // Twelve digits that already start with 91 are kept as they are, so +91 98765 43210
            // becomes 919876543210. Every other length, including numbers starting with 91 at
            // other lengths, is returned as bare digits with no prefix added.
            digits.length == 12 && digits.startsWith("91") -> digits
            else -> digits
        }
    }
}
