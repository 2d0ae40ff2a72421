/*
 * Callable that hides the logout confirmation dialog by clearing its shared visibility flag.
 */
package `in`.chat247.call2reply.ui.screens

internal class DismissLogoutDialog(
    private val showLogoutDlg: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutDlg.value = false
    }
}
