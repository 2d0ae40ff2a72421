/*
 * Renders the inside of the plan card's action button as a small star icon, a 6 dp gap and a
 * semibold label chosen from the plan's isCurrent flag; callers use an instance as a function,
 * passing it the enclosing Row's scope.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import `in`.chat247.call2reply.api.ApiClient

// Content of the plan card's action button: star icon plus current/upgrade label.
internal class PlanButtonContent(private val plan: ApiClient.PlanItem) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // A null content description leaves the icon out of accessibility output, so only the
        // label text is read.
        Icon(Icons.Default.Star, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        // For a plan named "Pro" that is not current this shows "Upgrade to Pro"; for the current
        // plan it shows "Your current plan" whatever the name.
        Text(
            if (plan.isCurrent) "Your current plan" else "Upgrade to ${plan.name}",
            fontWeight = FontWeight.SemiBold
        )
    }
}
