/*
 * Click callback that passes the item's ids to onUpgrade, reading them at click time.
 */
package `in`.chat247.call2reply.ui.screens

import `in`.chat247.call2reply.api.ApiClient

class UpgradeClickAction(private val onUpgrade: (String) -> Unit, private val item: ApiClient.PlanItem) : () -> Unit {
            override fun invoke() { onUpgrade(item.ids) }
}
