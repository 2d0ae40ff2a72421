package `in`.chat247.call2reply.ui.screens

import androidx.compose.runtime.MutableState

// Switches the ConnectView tab to QR.
internal class ConnectViewSetQrTab(
    private val tab: MutableState<WaTab>,
) : () -> Unit {
    /**
     * The write recomposes readers of the state; repeating QR changes nothing.
     */
    override fun invoke() {
        tab.value = WaTab.QR
    }
}
