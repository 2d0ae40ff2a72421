package `in`.chat247.call2reply.ui.screens

import androidx.compose.runtime.MutableState

// Switches the ConnectView tab to QR.
internal class ConnectViewSetQrTab(
    private val tabDelegate: MutableState<WaTab>,
) : () -> Unit {
    /**
     * The write recomposes readers of the state; repeating QR changes nothing.
     */
    override fun invoke() {
        tabDelegate.value = WaTab.QR
    }
}
