package `in`.chat247.call2reply.ui.screens

import androidx.compose.runtime.MutableState

// Switches the ConnectView tab to PAIRING.
internal class ConnectViewSetPairingTab(
    private val tab: MutableState<WaTab>,
) : () -> Unit {
    /**
     * The write recomposes readers of the state; repeating PAIRING changes nothing.
     */
    override fun invoke() {
        tab.value = WaTab.PAIRING
    }
}
