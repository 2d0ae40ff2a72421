/*
 * Reads an image from a content URI and uploads it if it fits the size limit, then clears the
 * uploading flag and stores either the returned URL or a failure banner.
 */
package `in`.chat247.call2reply.ui.screens

import android.content.Context
import android.net.Uri
import `in`.chat247.call2reply.api.ApiClient

internal suspend fun uploadImageEffect(
    ctx: Context,
    uri: Uri,
    uploading: androidx.compose.runtime.MutableState<Boolean>,
    mediaUrl: androidx.compose.runtime.MutableState<String>,
    resultBanner: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>
) {
    // A read failure counts as no image
    val bytes = runCatching {
        // A null stream from the resolver also gives null bytes.
        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    // Images over 5 MB are not uploaded
    val url = if (bytes != null && bytes.size <= 5 * 1024 * 1024) {
        ApiClient.uploadBulkImage(ctx, bytes, "photo.jpg")
    } else {
        null
    }
    // Cleared on both outcomes, before the result is published.
    uploading.value = false
    if (url != null) {
        mediaUrl.value = url
    } else {
        resultBanner.value = false to "Image upload failed (max 5 MB)."
    }
}
