/*
 * Uploads image bytes as a multipart form and returns the URL the server reports for them. The
 * MIME type comes from the file name's extension, and the bytes go into an "image" part. The
 * result is the url field of the JSON reply. Any exception, or an empty url, returns null.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Uploads an image and returns its URL on the server, or null on failure. */
suspend fun ApiClient.uploadBulkImageBlock(fileName: String, bytes: ByteArray, ctx: Context): String? =
    withContext(Dispatchers.IO) {
        try {
            // A name with no dot falls back to "jpg". For example, "Photo.PNG" gives "png" and
            // "scan" gives "jpg".
            val ext      = fileName.substringAfterLast('.', "jpg").lowercase()
            // Any extension other than png, webp or gif, including unknown ones, is sent as
            // image/jpeg.
            val mimeType = when (ext) {
                "png"  -> "image/png"
                "webp" -> "image/webp"
                "gif"  -> "image/gif"
                else   -> "image/jpeg"
            }
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "image", fileName,
                    bytes.toRequestBody(mimeType.toMediaType())
                )
                .build()
            val req = Request.Builder()
                .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/bulk/upload")
                .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}")
                .post(body).build()
            val res     = client.newCall(req).execute()
            // A missing body parses as an empty object, so optString returns an empty string and
            // the function returns null.
            val resBody = res.body?.string() ?: "{}"
            JSONObject(resBody).optString("url").takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.e("C2R/API", "uploadBulkImage: ${e.message}")
            null
        }
    }
