// Stand-in of the panel server for tests and the start example (not the real server).
// Handlers for sign-up and login, call events and their figures, exclusions, plans and devices.
package stubs

import java.time.format.TextStyle
import java.util.Locale

internal const val AUTO_REPLY = "Thanks for calling! We missed you and will get back to you shortly."

private val REQUIRED = linkedMapOf(
    "name" to "Name", "username" to "Username", "email" to "Email",
    "whatsapp_number" to "WhatsApp number", "password" to "Password", "confirm_password" to "Confirm password",
)

internal fun PanelStub.register(c: Call): Reply {
    val missing = REQUIRED.filterKeys { c.str(it).isBlank() }.values.toList()
    if (missing.size == 1) fail(422, "${missing[0]} is required.")
    if (missing.size > 1) fail(422, missing.dropLast(1).joinToString(", ") + " and ${missing.last()} are required.")
    if (c.str("password") != c.str("confirm_password")) fail(422, "Passwords do not match.")
    val username = c.str("username").trim()
    if (accounts.containsKey(username)) fail(409, "Username already taken.")
    accounts[username] = Account(username, c.str("name").trim(), c.str("email").trim(),
        normalizeNumber(c.str("whatsapp_number")), c.str("password"), now())
    return success("message" to "Account created. You can log in now.")
}

internal fun PanelStub.login(c: Call): Reply {
    val username = c.form["username"].orEmpty().trim()
    val password = c.form["password"].orEmpty()
    if (username.isEmpty() || password.isEmpty()) fail(422, "Username and password are required.")
    val acc = accounts[username]
    if (acc == null || acc.password != password) {
        return ok(obj("status" to "error", "messages" to obj("error" to "Invalid username or password.")), 401)
    }
    val device = Device(hex(24), hex(24), now()).also { acc.devices += it }
    return success("mobile_token" to device.apiToken, "device_token" to device.token,
        "user" to obj("name" to acc.name, "email" to acc.email, "plan" to acc.plan))
}

internal fun PanelStub.callEvent(c: Call): Reply {
    val acc = c.account
    val mobile = c.str("mobile").trim()
    if (mobile.isEmpty()) fail(422, "Mobile number is required.")
    val main = acc.mainInstance
    val excluded = acc.exclusions.any { normalizeNumber(it.mobile) == normalizeNumber(mobile) }
    val reply = main != null && main.connected && !excluded
    val event = CallEvent(next("event"), mobile, c.str("event_type").trim(), c.json.optInt("duration", 0), now(), reply)
    acc.events += event
    if (reply && main != null) addMessage(conversation(main, chatIdOf(mobile), ""), fromMe = true, text = AUTO_REPLY, mediaUrl = "")
    return success("id" to event.id, "automation_triggered" to if (reply) 1 else 0)
}

private fun PanelStub.todayEvents(acc: Account): List<CallEvent> {
    val today = dayOf(now())
    return acc.events.filter { dayOf(it.callTimestamp) == today }
}

private fun List<CallEvent>.ofType(type: String) = count { it.eventType == type }

internal fun PanelStub.stats(c: Call): Reply {
    val today = todayEvents(c.account)
    return ok(obj(
        "today" to obj("total" to today.size, "missed" to today.ofType("missed"), "incoming" to today.ofType("incoming"),
            "automations_fired" to today.count { it.automationTriggered }),
        "lifetime" to obj("total" to c.account.events.size),
    ))
}

internal fun PanelStub.history(c: Call): Reply {
    val page = c.qInt("page", 1).coerceAtLeast(1)
    val limit = c.qInt("limit", 20).coerceIn(1, 100)
    val newest = c.account.events.asReversed()
    val rows = newest.drop((page - 1) * limit).take(limit).map {
        obj("id" to it.id, "mobile" to it.mobile, "event_type" to it.eventType, "duration" to it.duration,
            "call_timestamp" to it.callTimestamp, "automation_triggered" to if (it.automationTriggered) 1 else 0)
    }
    return ok(obj("data" to arr(rows), "page" to page, "total" to newest.size))
}

internal fun PanelStub.chart(c: Call): Reply {
    val today = dayOf(now())
    val days = (6 downTo 0).map { back ->
        val day = today.minusDays(back.toLong())
        val events = c.account.events.filter { dayOf(it.callTimestamp) == day }
        obj("date" to day.toString(), "label" to day.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
            "total" to events.size, "missed" to events.ofType("missed"))
    }
    return ok(obj("days" to arr(days)))
}

internal fun PanelStub.home(c: Call): Reply {
    val acc = c.account
    val today = todayEvents(acc)
    val main = acc.mainInstance
    return ok(obj(
        "account" to obj("name" to acc.name, "email" to acc.email, "plan" to acc.plan, "is_trial" to acc.isTrial,
            "days_left" to acc.daysLeft(now()), "has_callsync" to acc.planInfo.hasCallsync),
        "wa" to obj("connected" to (main?.connected == true), "phone" to main?.phone.orEmpty(), "name" to main?.name.orEmpty()),
        "today" to obj("calls" to today.size, "missed" to today.ofType("missed"), "incoming" to today.ofType("incoming"),
            "outgoing" to today.ofType("outgoing"), "replies" to today.count { it.automationTriggered }),
        "lifetime" to obj("calls" to acc.events.size, "replies" to acc.replies),
        "devices" to obj("active" to acc.devices.size),
    ))
}

internal fun PanelStub.exclusions(c: Call): Reply =
    ok(obj("exclusions" to arr(c.account.exclusions.map { obj("id" to it.id, "mobile" to it.mobile, "name" to it.name) })))

internal fun PanelStub.addExclusion(c: Call): Reply {
    val mobile = normalizeNumber(c.str("mobile"))
    if (mobile.isEmpty()) fail(422, "Mobile number is required.")
    if (c.account.exclusions.any { normalizeNumber(it.mobile) == mobile }) fail(409, "This number is already excluded.")
    val exclusion = Exclusion(next("exclusion"), mobile, c.str("name").trim().ifEmpty { null })
    c.account.exclusions += exclusion
    return success("id" to exclusion.id)
}

internal fun PanelStub.removeExclusion(c: Call): Reply {
    val id = c.str("id").trim().toIntOrNull() ?: fail(422, "Exclusion id is required.")
    if (!c.account.exclusions.removeIf { it.id == id }) fail(404, "Exclusion not found.")
    return success()
}

internal fun PanelStub.plans(c: Call): Reply {
    val acc = c.account
    val plans = PLANS.map {
        obj("ids" to it.ids, "name" to it.name, "description" to it.description, "price_monthly" to it.priceMonthly,
            "price_annually" to it.priceAnnually, "has_callsync" to it.hasCallsync, "is_current" to (it.name == acc.plan))
    }
    return ok(obj("current" to obj("name" to acc.plan, "is_trial" to acc.isTrial, "days_left" to acc.daysLeft(now())),
        "plans" to arr(plans)))
}

/** The web page the app opens for an upgrade; billing is not rebuilt, so it only says what was asked. */
internal fun PanelStub.mobileSso(c: Call): Reply {
    val token = c.q("token")
    val acc = accounts.values.find { a -> token.isNotEmpty() && a.devices.any { it.apiToken == token } }
        ?: return html(401, "Sign-in failed", "This sign-in link is not valid. Open the plans screen in the app again.")
    val to = c.q("to").trim('/')
    val segments = to.split('/')
    val at = segments.indexOf("pay")
    val plan = if (at >= 0) PLANS.find { it.ids == segments.getOrNull(at + 1) } else null
    val asked = if (plan == null) "the page \"$to\"" else {
        val cycle = segments.getOrNull(at + 2)?.ifBlank { null } ?: "monthly"
        val price = if (cycle == "annually" || cycle == "annual" || cycle == "yearly") plan.priceAnnually else plan.priceMonthly
        "the ${plan.name} plan, billed $cycle (Rs. $price a month)"
    }
    return html(200, "Payment not made",
        "Signed in as ${acc.name} (${acc.username}). You asked for $asked. No payment was made: billing is not " +
            "available on this server, so your plan stays ${acc.plan}.")
}

internal fun PanelStub.fcmToken(c: Call): Reply {
    val token = c.str("fcm_token").trim()
    if (token.isEmpty()) fail(422, "FCM token is required.")
    c.device.fcmToken = token
    return success()
}

internal fun PanelStub.deleteSelf(c: Call): Reply {
    c.account.devices.remove(c.device)
    return success()
}
