/*
 * Click callback that reports the yearly cycle by passing true to onToggle.
 */
package `in`.chat247.call2reply.ui.screens

class YearlyToggleAction(private val onToggle: (Boolean) -> Unit) : () -> Unit {
            override fun invoke() { onToggle(true) }
}
