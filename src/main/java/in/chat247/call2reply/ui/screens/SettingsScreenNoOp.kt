/*
 * Shared callable that does nothing, for callbacks that need no action.
 */
package `in`.chat247.call2reply.ui.screens

internal object SettingsScreenNoOp : () -> Unit {
    override fun invoke() {}
}
