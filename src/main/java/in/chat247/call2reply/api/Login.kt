/*
 * Logs a user in by posting form-encoded credentials to the given server and maps the JSON reply
 * to a LoginResult. Success needs both a 2xx status and "status":"success" in the body. Every
 * other outcome, including a thrown exception, gives success false, empty token and profile
 * fields, and a message for display.
 */
package `in`.chat247.call2reply.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * POST /api/v2/auth/login  →  returns LoginResult.
 *
 * On failure the user-facing message is taken from `messages.error`,
 * then from `message`, and otherwise a generic text is used.
 */
suspend fun loginBlock(username: String, password: String, serverUrl: String): ApiClient.LoginResult {
    return withContext(Dispatchers.IO) {
        try {
            val body = FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .build()
            val req = Request.Builder()
                .url("$serverUrl/api/v2/auth/login")
                .post(body).build()

            val resp = ApiClient.client.newCall(req).execute()
            // An absent body is parsed as "{}", so the status check fails and the error branch
            // falls back to its generic text.
            val raw  = resp.body?.string() ?: "{}"

            val j = JSONObject(raw)
            if (resp.isSuccessful && j.optString("status") == "success") {
                val user = j.optJSONObject("user") ?: JSONObject()
                ApiClient.LoginResult(
                    success      = true,
                    token        = j.optString("mobile_token"),
                    deviceToken  = j.optString("device_token"),
                    name         = user.optString("name"),
                    email        = user.optString("email"),
                    plan         = user.optString("plan"),
                    errorMsg     = ""
                )
            } else {
                // Error text may sit in messages.error or in message.
                val msgs = j.optJSONObject("messages")
                // takeIf turns empty strings into null so the chain moves on. For example,
                // {"message":"Locked"} with no messages object yields "Locked", and a reply with
                // neither key yields the generic text.
                val msg  = msgs?.optString("error")?.takeIf { it.isNotEmpty() }
                    ?: j.optString("message").takeIf { it.isNotEmpty() }
                    ?: "Invalid username or password."
                ApiClient.LoginResult(false, "", "", "", "", "", msg)
            }
        } catch (e: Exception) {
            Log.e("C2R/API", "login: ${e.message}")
            // Malformed JSON also throws a JSONException and lands here, so it is reported with
            // the same network-error text as a transport failure.
            ApiClient.LoginResult(false, "", "", "", "", "", "Network error. Check your connection.")
        }
    }
}
