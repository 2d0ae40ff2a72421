/*
 * Click callback that sets showConfirm to true; it never sets it back to false.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.runtime.MutableState

private class ShowConfirmOnClick(
    private val showConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showConfirm.value = true
    }
}
