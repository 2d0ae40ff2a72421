/*
 * Wraps one private SharedPreferences file that holds device registration, poll cursors, sent-call
 * dedupe keys, the WhatsApp connection, push token state, a pending chat target and the user
 * session. Every setter uses apply(), so the disk write is asynchronous but later reads in the
 * same process see the new value at once. Getters return empty strings, zero, -1 or false when a
 * key is absent, so absence shows up as an empty value rather than null.
 */
package `in`.chat247.call2reply

import android.content.Context

object Prefs
{
  private const val FILE = "c2r_prefs"
  private const val KEY_TOKEN = "device_token"
  private const val KEY_SERVER = "server_url"
  private const val KEY_LAST_POLL = "last_poll_time"
  private const val KEY_LAST_SEEN_CALL_ID = "last_seen_call_id"
  private const val KEY_SEND_OUTGOING = "send_outgoing"
  private const val KEY_WA_INSTANCE = "wa_instance_id"
  private const val KEY_WA_PHONE = "wa_phone"
  private const val KEY_WA_NAME = "wa_name"
  private const val KEY_ONBOARDING = "onboarding_done"
  private const val KEY_SENT_KEYS = "sent_call_keys"
  private const val KEY_BATTERY_DIALOG = "battery_dialog_shown"
  private const val KEY_FCM_TOKEN = "fcm_token"
  private const val KEY_FCM_REGISTERED = "fcm_registered"
  private const val KEY_PENDING_CHAT_INST = "pending_chat_instance"
  private const val KEY_PENDING_CHAT_ID = "pending_chat_id"

  // Android caches the SharedPreferences instance per file name, so repeated lookups here stay
  // cheap.
  private fun prefs(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  fun getToken(ctx: Context): String = prefs(ctx).getString(KEY_TOKEN, "") ?: ""
  // The token is trimmed, so a value of only spaces is stored as "" and isRegistered stays false.
  fun setToken(ctx: Context, token: String) = prefs(ctx).edit().putString(KEY_TOKEN, token.trim()).apply()

  fun getServerUrl(ctx: Context): String = prefs(ctx).getString(KEY_SERVER, "https://server.example") ?: "https://server.example"
  // Trailing slashes are stripped, e.g. "host/api//" becomes "host/api", so paths can be appended
  // after a single slash.
  fun setServerUrl(ctx: Context, url: String) = prefs(ctx).edit().putString(KEY_SERVER, url.trimEnd('/')).apply()

  // Registration here means only that a non-empty device token is stored.
  fun isRegistered(ctx: Context): Boolean = getToken(ctx).isNotEmpty()

  fun getLastPollTime(ctx: Context): Long = prefs(ctx).getLong(KEY_LAST_POLL, 0L)
  fun setLastPollTime(ctx: Context, time: Long) = prefs(ctx).edit().putLong(KEY_LAST_POLL, time).apply()

  // Returns -1 when no id has been stored.
  fun getLastSeenCallId(ctx: Context): Long = prefs(ctx).getLong(KEY_LAST_SEEN_CALL_ID, -1L)
  fun setLastSeenCallId(ctx: Context, id: Long) = prefs(ctx).edit().putLong(KEY_LAST_SEEN_CALL_ID, id).apply()

  fun isOnboardingDone(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ONBOARDING, false)
  fun setOnboardingDone(ctx: Context) = prefs(ctx).edit().putBoolean(KEY_ONBOARDING, true).apply()

  // Defaults to true, so outgoing sending is on until it is explicitly turned off.
  fun isSendOutgoing(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SEND_OUTGOING, true)
  fun setSendOutgoing(ctx: Context, value: Boolean) = prefs(ctx).edit().putBoolean(KEY_SEND_OUTGOING, value).apply()

  // If the lookup yields null, the == true comparison turns that into false.
  fun hasSentCallKey(ctx: Context, key: String): Boolean =
    prefs(ctx).getStringSet(KEY_SENT_KEYS, emptySet())?.contains(key) == true

  fun addSentCallKey(ctx: Context, key: String)
  {
    // The set is copied because the framework forbids modifying the set that getStringSet returns.
    val set = prefs(ctx).getStringSet(KEY_SENT_KEYS, emptySet())?.toMutableSet() ?: mutableSetOf()
    set.add(key)
    // Start over once the remembered keys grow past 300, keeping the key just added.
    if (set.size > 300) { set.clear(); set.add(key) }
    prefs(ctx).edit().putStringSet(KEY_SENT_KEYS, set).apply()
  }

  fun getWaInstanceId(ctx: Context): String = prefs(ctx).getString(KEY_WA_INSTANCE, "") ?: ""
  fun setWaInstanceId(ctx: Context, id: String) = prefs(ctx).edit().putString(KEY_WA_INSTANCE, id).apply()
  fun getWaPhone(ctx: Context): String = prefs(ctx).getString(KEY_WA_PHONE, "") ?: ""
  fun getWaName(ctx: Context): String = prefs(ctx).getString(KEY_WA_NAME, "") ?: ""
  // Phone and name are written in one edit so they change together; the instance id is stored
  // separately.
  fun setWaConnected(ctx: Context, phone: String, name: String) =
    prefs(ctx).edit().putString(KEY_WA_PHONE, phone).putString(KEY_WA_NAME, name).apply()

  // Removes all three WhatsApp keys in one edit, after which their getters return empty strings.
  fun clearWaConnection(ctx: Context) =
    prefs(ctx).edit().remove(KEY_WA_INSTANCE).remove(KEY_WA_PHONE).remove(KEY_WA_NAME).apply()

  fun isBatteryDialogShown(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_BATTERY_DIALOG, false)
  fun markBatteryDialogShown(ctx: Context) = prefs(ctx).edit().putBoolean(KEY_BATTERY_DIALOG, true).apply()

  fun getFcmToken(ctx: Context): String = prefs(ctx).getString(KEY_FCM_TOKEN, "") ?: ""
  fun setFcmToken(ctx: Context, token: String) = prefs(ctx).edit().putString(KEY_FCM_TOKEN, token).apply()
  fun isFcmRegistered(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_FCM_REGISTERED, false)
  // Passing false makes the next initFcm in the app class upload the token again, provided the
  // device is registered.
  fun setFcmRegistered(ctx: Context, value: Boolean = true) = prefs(ctx).edit().putBoolean(KEY_FCM_REGISTERED, value).apply()

  fun setPendingChat(ctx: Context, instanceId: String, chatId: String) =
    prefs(ctx).edit().putString(KEY_PENDING_CHAT_INST, instanceId).putString(KEY_PENDING_CHAT_ID, chatId).apply()

  // Returns a pair only when both parts are non-empty; if only one part is set, the result is
  // null.
  fun getPendingChat(ctx: Context): Pair<String, String>?
  {
    val inst = prefs(ctx).getString(KEY_PENDING_CHAT_INST, "") ?: ""
    val chat = prefs(ctx).getString(KEY_PENDING_CHAT_ID, "") ?: ""
    return if (inst.isNotEmpty() && chat.isNotEmpty()) Pair(inst, chat) else null
  }

  fun clearPendingChat(ctx: Context) =
    prefs(ctx).edit().remove(KEY_PENDING_CHAT_INST).remove(KEY_PENDING_CHAT_ID).apply()

  private const val KEY_API_TOKEN = "api_token"
  private const val KEY_USER_NAME = "user_name"
  private const val KEY_USER_EMAIL = "user_email"
  private const val KEY_USER_PLAN = "user_plan"
  private const val KEY_LAST_SYNC_TIME = "last_sync_time"

  fun getApiToken(ctx: Context): String = prefs(ctx).getString(KEY_API_TOKEN, "") ?: ""
  fun setApiToken(ctx: Context, token: String) = prefs(ctx).edit().putString(KEY_API_TOKEN, token).apply()

  fun getUserName(ctx: Context): String = prefs(ctx).getString(KEY_USER_NAME, "") ?: ""
  fun setUserName(ctx: Context, name: String) = prefs(ctx).edit().putString(KEY_USER_NAME, name).apply()

  fun getUserEmail(ctx: Context): String = prefs(ctx).getString(KEY_USER_EMAIL, "") ?: ""
  fun setUserEmail(ctx: Context, email: String) = prefs(ctx).edit().putString(KEY_USER_EMAIL, email).apply()

  fun getUserPlan(ctx: Context): String = prefs(ctx).getString(KEY_USER_PLAN, "") ?: ""
  fun setUserPlan(ctx: Context, plan: String) = prefs(ctx).edit().putString(KEY_USER_PLAN, plan).apply()

  // Login depends only on a non-empty API token, separate from the device token that isRegistered
  // checks.
  fun isLoggedIn(ctx: Context): Boolean = getApiToken(ctx).isNotEmpty()

  fun getLastSyncTime(ctx: Context): Long = prefs(ctx).getLong(KEY_LAST_SYNC_TIME, 0L)
  // Takes no time argument and records the current wall-clock time in milliseconds.
  fun setLastSyncTime(ctx: Context) = prefs(ctx).edit().putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis()).apply()

  // Removes only the session keys; the device token, server URL, WhatsApp and push state are kept.
  fun clearSession(ctx: Context) =
    prefs(ctx).edit().remove(KEY_API_TOKEN).remove(KEY_USER_NAME).remove(KEY_USER_EMAIL).remove(KEY_USER_PLAN).apply()

  // Erases every key in the file, including registration and server URL, so all getters fall back
  // to their defaults.
  fun clearAll(ctx: Context) = prefs(ctx).edit().clear().apply()
}
