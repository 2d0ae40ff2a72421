package `in`.chat247.call2reply.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

private class OpenImagePicker(
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The MIME filter limits the picker to images of any subtype.
        imagePicker.launch("image/*")
    }
}
