// Stand-in of the panel server for tests and the start example (not the real server).
// Handlers for the WhatsApp instances: linking (QR, pairing code), bulk accounts and campaigns, inbox.
package stubs

import java.util.Base64

private const val MAX_INSTANCES = 10
private const val INBOX_PAGE = 20
private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

private fun PanelStub.newInstance(acc: Account, main: Boolean): Instance =
    Instance("inst_" + hex(8), next("instance"), main).also { acc.instances += it }

private fun ownInstance(c: Call, id: String): Instance =
    c.account.instances.find { it.id == id } ?: fail(404, "Instance not found.")

private fun connectedInstances(acc: Account) = acc.orderedInstances().filter { it.connected }

internal fun PanelStub.waInit(c: Call): Reply {
    val inst = c.account.mainInstance ?: newInstance(c.account, main = true)
    return ok(obj("status" to inst.status, "instance_id" to inst.id, "phone" to inst.phone, "name" to inst.name))
}

internal fun PanelStub.waStatus(c: Call): Reply {
    val inst = ownInstance(c, c.q("instance_id"))
    return ok(obj("status" to inst.status, "phone" to inst.phone, "name" to inst.name))
}

internal fun PanelStub.waQr(c: Call): Reply {
    val inst = ownInstance(c, c.q("instance_id"))
    inst.qrServed++
    val png = QrPng.render("${inst.id}:${inst.qrServed}")
    return ok(obj("qr_base64" to Base64.getEncoder().encodeToString(png)))
}

internal fun PanelStub.waPairing(c: Call): Reply {
    val inst = ownInstance(c, c.str("instance_id").trim())
    val phone = c.str("phone")
    if (phone.count { it.isDigit() } < 10) fail(422, "Enter the phone number with country code (at least 10 digits).")
    val raw = String(CharArray(8) { randomChar(CODE_ALPHABET) })
    val pairing = PairingCode(raw.take(4) + "-" + raw.drop(4), normalizeNumber(phone), now(), 60)
    inst.pairing = pairing
    return ok(obj("code" to pairing.code, "issued_at" to pairing.issuedAt, "expires_in" to pairing.expiresIn))
}

internal fun PanelStub.waDisconnect(c: Call): Reply {
    c.account.mainInstance?.apply { connected = false; phone = ""; name = ""; pairing = null }
    return success()
}

internal fun PanelStub.bulkAccounts(c: Call): Reply =
    ok(obj("accounts" to arr(connectedInstances(c.account).map {
        obj("id" to it.number, "ids" to it.id, "name" to it.name, "phone" to it.phone)
    })))

internal fun PanelStub.bulkAdd(c: Call): Reply {
    if (c.account.instances.size >= MAX_INSTANCES) fail(409, "Account limit reached.")
    return ok(obj("instance_id" to newInstance(c.account, main = false).id))
}

internal fun PanelStub.bulkCheck(c: Call): Reply =
    ok(obj("status" to ownInstance(c, c.str("instance_id").trim()).status))

internal fun PanelStub.bulkUpload(c: Call): Reply {
    val part = parseMultipart(c.contentType, c.body).find { it.name == "image" }
    if (part == null || part.bytes.isEmpty()) fail(400, "An image file is required.")
    val type = part.contentType.orEmpty().substringBefore(';').trim().lowercase()
    if (!type.startsWith("image/") || part.filename.isNullOrBlank()) fail(400, "Only image files can be uploaded.")
    val ext = when (type) {
        "image/png" -> "png"
        "image/jpeg", "image/jpg" -> "jpg"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        else -> part.filename.substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "img" }
    }
    val upload = Upload("img_${next("upload")}_${hex(4)}.$ext", type, part.bytes, part.filename)
    uploads[upload.name] = upload
    c.account.uploads += upload
    return ok(obj("status" to "success", "url" to "$url/uploads/${upload.name}"))
}

/** Splits on whitespace, commas and semicolons; keeps digits; normalises; drops short and repeated numbers. */
internal fun parseNumbers(text: String): List<String> =
    text.split(Regex("[\\s,;]+")).map { normalizeNumber(it) }.filter { it.length >= 10 }.distinct()

private fun PanelStub.sentToday(acc: Account, inst: Instance): Int {
    val today = dayOf(now())
    return acc.campaigns.filter { dayOf(it.created) == today }.sumOf { cmp -> cmp.assignments.count { it.second == inst.number } }
}

internal fun PanelStub.bulkSend(c: Call): Reply {
    val acc = c.account
    val message = c.str("message").trim()
    val media = c.str("media").trim()
    if (message.isEmpty() && media.isEmpty()) fail(422, "A message or an image is required.")
    val numbers = parseNumbers(c.str("numbers"))
    if (numbers.isEmpty()) fail(422, "No valid numbers given.")
    val connected = connectedInstances(acc)
    val ids = c.json.optJSONArray("account_ids")
    val chosen = if (ids == null || ids.length() == 0) connected else (0 until ids.length()).map { i ->
        val id = ids.optInt(i, -1)
        connected.find { it.number == id } ?: fail(422, "WhatsApp account $id is not connected.")
    }.distinct()
    if (chosen.isEmpty()) fail(422, "No connected WhatsApp account.")
    val left = chosen.map { (dailyLimit - sentToday(acc, it)).coerceAtLeast(0) }.toMutableList()
    val room = left.sum()
    if (numbers.size > room) {
        fail(422, "Daily limit reached: only $room more message(s) can be sent today from the chosen " +
            "account(s) ($dailyLimit per account a day), but the campaign has ${numbers.size} recipients.")
    }
    val assignments = ArrayList<Pair<String, Int>>()
    var turn = 0
    for (number in numbers) {
        while (left[turn % chosen.size] == 0) turn++
        val i = turn++ % chosen.size
        left[i]--
        assignments += number to chosen[i].number
    }
    val n = next("campaign")
    acc.campaigns += Campaign("cmp_$n", c.str("name").trim().ifEmpty { "Campaign $n" }, message, media, now(),
        numbers, chosen.map { it.number }, assignments)
    return success("message" to "Campaign queued", "recipients" to numbers.size)
}

internal fun PanelStub.bulkCampaigns(c: Call): Reply {
    val limit = c.qInt("limit", 20).coerceIn(1, 100)
    return ok(obj("campaigns" to arr(c.account.campaigns.asReversed().take(limit).map {
        obj("ids" to it.ids, "name" to it.name, "sent" to it.sent, "failed" to it.failed, "total" to it.total,
            "status" to it.status, "created" to it.created)
    })))
}

internal fun PanelStub.inboxInstances(c: Call): Reply =
    ok(arr(c.account.orderedInstances().map {
        obj("instance_id" to it.id, "name" to it.name, "is_connected" to if (it.connected) 1 else 0, "avatar" to "")
    }))

internal fun PanelStub.inboxConversations(c: Call): Reply {
    val inst = ownInstance(c, c.q("instance_id"))
    val search = c.q("search").lowercase()
    val page = c.qInt("page", 1).coerceAtLeast(1)
    val rows = inst.conversations
        .filter { search.isEmpty() || search in it.name.lowercase() || search in it.chatId.lowercase() }
        .sortedWith(compareByDescending<Conversation> { it.lastMessage?.timestamp ?: 0L }.thenByDescending { it.lastMessage?.seq ?: 0 })
        .drop((page - 1) * INBOX_PAGE).take(INBOX_PAGE)
        .map {
            obj("id" to it.id, "instance_id" to inst.id, "chat_id" to it.chatId, "name" to it.name, "avatar" to "",
                "last_message" to it.lastMessage?.text.orEmpty(), "last_message_type" to "text",
                "last_message_time" to (it.lastMessage?.timestamp ?: 0L), "unread_count" to it.unreadCount)
        }
    return ok(arr(rows))
}

internal fun PanelStub.inboxMessages(c: Call): Reply {
    val inst = ownInstance(c, c.q("instance_id"))
    val messages = inst.conversation(c.q("chat_id"))?.messages.orEmpty()
    val page = c.qInt("page", 1).coerceAtLeast(1)
    val end = messages.size - (page - 1) * INBOX_PAGE
    val rows = if (end <= 0) emptyList() else messages.subList((end - INBOX_PAGE).coerceAtLeast(0), end).map {
        obj("ids" to it.ids, "chat_id" to it.chatId, "from_me" to if (it.fromMe) 1 else 0, "type" to "text",
            "message" to it.text, "media_url" to it.mediaUrl, "caption" to "", "timestamp" to it.timestamp, "status" to 1)
    }
    return ok(arr(rows))
}

internal fun PanelStub.inboxSend(c: Call): Reply {
    val inst = ownInstance(c, c.str("instance_id").trim())
    val chatId = c.str("chat_id").trim()
    val message = c.str("message").trim()
    if (chatId.isEmpty() || message.isEmpty()) fail(422, "Chat and message are required.")
    if (!inst.connected) fail(409, "This WhatsApp account is not connected.")
    val sent = addMessage(conversation(inst, chatId, ""), fromMe = true, text = message, mediaUrl = "")
    return success("ids" to sent.ids)
}

internal fun PanelStub.inboxMarkRead(c: Call): Reply {
    val inst = ownInstance(c, c.str("instance_id").trim())
    val conv = inst.conversation(c.str("chat_id").trim()) ?: fail(404, "Chat not found.")
    conv.unreadCount = 0
    return success()
}
