/*
 * Renders the plan at index i of the fetched plans as a card. It passes the annual flag through
 * and forwards that plan's ids when upgrade is chosen.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import `in`.chat247.call2reply.api.ApiClient

class PlanItemContent(private val data: ApiClient.PlansData, private val annual: Boolean, private val onUpgrade: (String) -> Unit) {

        @Composable
        operator fun LazyItemScope.invoke(i: Int) {
            // i must lie within data.plans, or indexing throws. The "Pro" match ignores case, so
            // "pro" also counts.
            val p = data.plans[i]
            // Pro plans that include call sync are highlighted as popular
            val popular = p.hasCallsync && p.name.contains("Pro", true)
            NativePlanCard(p, annual, popular) { onUpgrade(p.ids) }
        }
}
