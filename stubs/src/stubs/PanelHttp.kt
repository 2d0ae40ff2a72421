// Stand-in of the panel server for tests and the start example (not the real server).
// Plain HTTP helpers: the request as handlers see it, replies, JSON and multipart parsing.
package stubs

import com.sun.net.httpserver.Headers
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder

internal const val JSON_TYPE = "application/json; charset=utf-8"

/** An error answer: `{"status":"error","message":...}` with [status]. */
class ApiError(val status: Int, override val message: String) : Exception(message)

internal fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)

class Reply(val status: Int, val contentType: String, val body: ByteArray)

internal fun ok(json: Any, status: Int = 200) = Reply(status, JSON_TYPE, json.toString().toByteArray())

internal fun success(vararg pairs: Pair<String, Any?>) = ok(obj("status" to "success", *pairs))

internal fun errorReply(status: Int, message: String) = ok(obj("status" to "error", "message" to message), status)

internal fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { for ((k, v) in pairs) put(k, v ?: JSONObject.NULL) }

internal fun arr(items: List<Any>): JSONArray = JSONArray().apply { items.forEach { put(it) } }

internal fun html(status: Int, title: String, text: String): Reply {
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    val page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head>" +
        "<body><h1>${esc(title)}</h1><p>${esc(text)}</p></body></html>"
    return Reply(status, "text/html; charset=utf-8", page.toByteArray())
}

internal fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
            URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

/** One request as the handlers see it; [account] and [device] are set once the bearer token is checked. */
class Call(val method: String, val path: String, val query: Map<String, String>, val headers: Headers, val body: ByteArray) {
    lateinit var account: Account
    lateinit var device: Device

    val contentType: String get() = headers.getFirst("Content-Type").orEmpty()

    val json: JSONObject by lazy {
        val text = String(body, Charsets.UTF_8).trim()
        if (text.isEmpty()) JSONObject()
        else try { JSONObject(text) } catch (e: Exception) { fail(400, "Body must be a JSON object.") }
    }

    val form: Map<String, String> by lazy { parseQuery(String(body, Charsets.UTF_8)) }

    /** A JSON body field as text ("" when absent or null). */
    fun str(key: String): String = if (json.isNull(key)) "" else json.optString(key)

    fun q(key: String): String = query[key].orEmpty().trim()

    fun qInt(key: String, default: Int): Int = query[key]?.trim()?.toIntOrNull() ?: default
}

class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray)

/** Splits a multipart/form-data body into its parts (bytes kept as sent). */
internal fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return emptyList()
    val text = String(body, Charsets.ISO_8859_1) // one char per byte, so indices match the bytes
    val delimiter = "--$boundary"
    val parts = mutableListOf<Part>()
    var pos = text.indexOf(delimiter)
    while (pos >= 0) {
        pos += delimiter.length
        if (text.startsWith("--", pos)) break
        val headEnd = text.indexOf("\r\n\r\n", pos)
        if (headEnd < 0) break
        val next = text.indexOf("\r\n$delimiter", headEnd + 4)
        if (next < 0) break
        val headers = text.substring(pos, headEnd).split("\r\n").filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val disposition = headers["content-disposition"].orEmpty()
        fun param(key: String) = Regex("(?:^|;)\\s*$key=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        parts += Part(param("name").orEmpty(), param("filename"), headers["content-type"], body.copyOfRange(headEnd + 4, next))
        pos = next + 2
    }
    return parts
}
