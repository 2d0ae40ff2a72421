/*
 * Removes this device by closing the dialog and setting removing to true so the UI can show
 * progress, then waiting in a coroutine for the server delete before clearing local state.
 */
package `in`.chat247.call2reply.ui.screens

import android.content.Context

import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.receiver.CallLogPoller

import kotlinx.coroutines.launch

internal class RemoveDeviceAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val showRemoveDlg: androidx.compose.runtime.MutableState<Boolean>,
    private val removing: androidx.compose.runtime.MutableState<Boolean>,
    private val ctx: Context,
    private val onLogout: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        showRemoveDlg.value = false
        removing.value = true
        // Unregister this device on the server, then sign out locally
        scope.launch {
            // The local sign-out steps below run only after this call returns, because they follow
            // it in the same coroutine.
            ApiClient.deleteSelfDevice(ctx)
            removing.value = false
            CallLogPoller.cancel(ctx)
            Prefs.clearAll(ctx)
            onLogout()
        }
    }
}
