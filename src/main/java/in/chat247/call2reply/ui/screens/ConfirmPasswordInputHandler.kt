package `in`.chat247.call2reply.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Returned callback stores the text unvalidated and clears the error on every edit.
 */
fun ConfirmPasswordInputHandler(
    confirmPassword: MutableState<String>,
    errorMsg: MutableState<String>
): (String) -> Unit = {
    confirmPassword.value = it
    // Clear error message when user starts typing
    errorMsg.value = ""
}
