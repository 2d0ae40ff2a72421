/*
 * Shows the accounts section as one lazy-list item: a full-width white card with 16dp rounded
 * corners whose body is AccountsCardContent.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import `in`.chat247.call2reply.api.ApiClient

class AccountsItem(val showAddDlg: MutableState<Boolean>, val accounts: MutableState<List<ApiClient.BulkAccount>?>, val selectedIds: MutableState<Set<Int>>) {
    @Composable
    fun LazyItemScope.Content(
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            // The state holders are passed on as the same objects, so changes made inside the card
            // are seen by everything else holding them.
            AccountsCardContent(showAddDlg, accounts, selectedIds)
        }
    }
}
