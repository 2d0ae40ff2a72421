/*
 * Click callback that reports the monthly cycle by passing false to onToggle.
 */
package `in`.chat247.call2reply.ui.screens

class MonthlyToggleAction(private val onToggle: (Boolean) -> Unit) : () -> Unit {
            override fun invoke() { onToggle(false) }
}
