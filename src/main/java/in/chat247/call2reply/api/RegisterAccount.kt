package `in`.chat247.call2reply.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * POST /api/v2/auth/register  →  create a fresh account.
 *
 * Body sent (JSON):
 *   { name, username, email, whatsapp_number, password, confirm_password }
 *
 * Returns RegisterResult with the server's status (default "error") and
 * message (default "Unknown error"), or status "error" with a network
 * message on transport failure.
 */
suspend fun registerAccountBlock(
    serverUrl         : String,
    name              : String,
    username          : String,
    email             : String,
    whatsappNumber: String,
    password          : String,
    confirmPassword   : String
): ApiClient.RegisterResult {
    return withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("name",                  name)
                put("username",              username)
                put("email",                 email)
                // Normalise the number before sending.
                put("whatsapp_number", ApiClient.normalizeMobile(whatsappNumber))
                put("password",              password)
                put("confirm_password",      confirmPassword)
            }.toString().toRequestBody(ApiClient.JSON_TYPE)

            val req = Request.Builder()
                .url("$serverUrl/api/v2/auth/register").post(body).build()

            val resp = ApiClient.client.newCall(req).execute()
            val raw  = resp.body?.string() ?: "{}"

            val j = JSONObject(raw)
            ApiClient.RegisterResult(
                status  = j.optString("status", "error"),
                message = j.optString("message", "Unknown error")
            )
        } catch (e: Exception) {
            Log.e("C2R/API", "registerAccount: ${e.message}")
            ApiClient.RegisterResult(
                status  = "error",
                message = "Network error. Check your connection."
            )
        }
    }
}
