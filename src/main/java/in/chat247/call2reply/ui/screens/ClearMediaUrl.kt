/*
 * Function object that resets the shared media URL state to an empty string.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.runtime.MutableState

private class ClearMediaUrl(
    private val mediaUrl: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        mediaUrl.value = ""
    }
}
