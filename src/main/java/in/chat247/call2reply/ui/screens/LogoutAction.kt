/*
 * Signs the user out: it hides the dialog first, stops call-log polling, wipes stored preferences,
 * then hands control to the caller's onLogout callback.
 */
package `in`.chat247.call2reply.ui.screens

import android.content.Context

import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.receiver.CallLogPoller

internal class LogoutAction(
    private val ctx: Context,
    private val onLogout: () -> Unit,
    private val showLogoutDlg: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutDlg.value = false
        CallLogPoller.cancel(ctx)
        Prefs.clearAll(ctx)
        onLogout()
    }
}
