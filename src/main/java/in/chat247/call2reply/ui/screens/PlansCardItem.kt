/*
 * Shows the plan summary as a full-width lazy-list item inside a card with 16dp corners and the
 * brand blue fill.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.ui.theme.Blue0066FF

/**
 * Blue header card showing the plan data.
 */
class PlansCardItem(private val data: ApiClient.PlansData) {
        @Composable
        operator fun LazyItemScope.invoke() {
            // PlansDataContent(data)(this) builds the content object and invokes it with the
            // card's ColumnScope, so its children stack inside the card's column.
            Card(
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Blue0066FF
                )
            ) { PlansDataContent(data)(this) }
        }
}
