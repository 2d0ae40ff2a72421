// Stand-in of the panel server for tests and the start example (not the real server).
// The in-memory state it keeps; every answer of PanelStub is computed from these objects.
package stubs

/** The app's number rule: digits only; 10 digits get "91", 11 digits with a leading 0 swap it for "91". */
fun normalizeNumber(raw: String): String {
    val digits = raw.filter { it.isDigit() }
    return when {
        digits.length == 10 -> "91$digits"
        digits.length == 11 && digits.startsWith("0") -> "91" + digits.drop(1)
        else -> digits
    }
}

data class Plan(val ids: String, val name: String, val description: String, val priceMonthly: Int,
                val priceAnnually: Int, val hasCallsync: Boolean)

/** The plans on offer; an account's plan names one of them (billing is not rebuilt, so it never changes). */
val PLANS = listOf(
    Plan("1", "Starter", "WhatsApp inbox and bulk campaigns for one business number.", 499, 399, false),
    Plan("2", "Pro", "Everything in Starter plus automatic replies to calls.", 999, 799, true),
    Plan("3", "Business", "Pro for bigger teams, with more devices and priority support.", 1999, 1599, true),
)

/** One login = one device; its token authorises the callsync calls, its API token the web sign-in. */
class Device(val token: String, val apiToken: String, val created: Long) {
    var fcmToken: String? = null
}

data class CallEvent(val id: Int, val mobile: String, val eventType: String, val duration: Int,
                     val callTimestamp: Long, val automationTriggered: Boolean)

data class Exclusion(val id: Int, val mobile: String, val name: String?)

/** [seq] orders messages across the whole server (timestamps are whole seconds). */
data class Message(val ids: String, val chatId: String, val fromMe: Boolean, val text: String, val mediaUrl: String,
                   val timestamp: Long, val seq: Int)

class Conversation(val id: Int, val chatId: String, var name: String) {
    val messages = mutableListOf<Message>()
    var unreadCount = 0
    val lastMessage: Message? get() = messages.lastOrNull()
}

data class PairingCode(val code: String, val phone: String, val issuedAt: Long, val expiresIn: Int)

/** A WhatsApp instance: the account's main one, or a bulk account. [number] is its int id in bulk calls. */
class Instance(val id: String, val number: Int, val isMain: Boolean) {
    var phone = ""
    var name = ""
    var connected = false
    var pairing: PairingCode? = null
    var qrServed = 0
    val conversations = mutableListOf<Conversation>()
    val status: String get() = if (connected) "connected" else "pending"

    fun conversation(chatId: String): Conversation? = conversations.find { it.chatId == chatId }
}

/** A bulk campaign; [assignments] pairs each recipient with the int id of the instance sending to it. */
class Campaign(val ids: String, val name: String, val message: String, val media: String, val created: Long,
               val numbers: List<String>, val accountIds: List<Int>, val assignments: List<Pair<String, Int>>) {
    var sent = 0
    var failed = 0
    /** 0 queued, 1 sending, 2 done. */
    var status = 0
    val total: Int get() = assignments.size
}

class Upload(val name: String, val contentType: String, val bytes: ByteArray, val originalName: String)

class Account(val username: String, val name: String, val email: String, val whatsappNumber: String,
              val password: String, val created: Long) {
    var plan = "Starter"
    var isTrial = true
    var trialEnds = created + 7 * 86_400L
    val devices = mutableListOf<Device>()
    val events = mutableListOf<CallEvent>()
    val exclusions = mutableListOf<Exclusion>()
    val instances = mutableListOf<Instance>()
    val campaigns = mutableListOf<Campaign>()
    val uploads = mutableListOf<Upload>()

    val deviceTokens: List<String> get() = devices.map { it.token }
    val fcmTokens: List<String> get() = devices.mapNotNull { it.fcmToken }
    val mainInstance: Instance? get() = instances.find { it.isMain }
    /** Automatic replies sent so far (one per call event that triggered one). */
    val replies: Int get() = events.count { it.automationTriggered }
    val planInfo: Plan get() = PLANS.find { it.name == plan } ?: PLANS.first()

    /** Main instance first, then the bulk ones in the order they were added. */
    fun orderedInstances(): List<Instance> = instances.sortedBy { if (it.isMain) 0 else 1 }

    fun daysLeft(now: Long): Int? =
        if (!isTrial) null else ((trialEnds - now + 86_399) / 86_400).toInt().coerceAtLeast(0)
}
