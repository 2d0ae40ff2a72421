/*
 * A callable object that passes each edited text straight into the shared message state, with no
 * trimming or checks.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.runtime.MutableState

/** Stores the edited message text. */
class UpdateMessageAction(val message: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
                message.value = text
            }
}
