/*
 * Renders a two-tab billing-cycle switch as a lazy-list item. The caller owns the annual flag and
 * receives the chosen value through onToggle, so the row keeps no state of its own.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import `in`.chat247.call2reply.ui.theme.Gray200

/** Monthly / Yearly (save more) billing-cycle toggle on a rounded grey background. */
class AnnualToggleRow(private val annual: Boolean, private val onToggle: (Boolean) -> Unit) {
        @Composable
        operator fun LazyItemScope.invoke() {
            // Clip comes before background so the grey fill follows the 12dp rounded corners.
            // Padding comes after it, leaving a 4dp grey inset around the tabs.
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Gray200).padding(4.dp)
            ) {
                // The two selected flags are negations of each other, so exactly one tab is
                // highlighted. Equal weights split the width in half.
                CycleTab(label = "Monthly", selected = !annual, modifier = Modifier.weight(1f)) { onToggle(false) }
                CycleTab(label = "Yearly · save more", selected = annual, modifier = Modifier.weight(1f)) { onToggle(true) }
            }
        }
}
