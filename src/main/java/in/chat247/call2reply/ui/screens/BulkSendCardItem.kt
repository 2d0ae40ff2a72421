/*
 * Wraps the bulk-send form in a full-width white card with 16 dp rounded corners, passing the
 * shared form state straight through to BulkSendScreenColumnContent.
 */
package `in`.chat247.call2reply.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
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

/**
 * Holds the numbers list, the cap and each MutableState the form reads and writes; the card keeps
 * no state of its own, so edits made inside land in the caller's state holders.
 */
internal class BulkSendCardItem(
    private val parsedNumbers: List<String>,
    private val sendCap: Int,
    private val message: MutableState<String>,
    private val mediaUrl: MutableState<String>,
    private val uploading: MutableState<Boolean>,
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val numbersRaw: MutableState<String>,
    private val selectedIds: MutableState<Set<Int>>,
    private val sending: MutableState<Boolean>,
    private val showConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            content = { BulkSendScreenColumnContent(
                parsedNumbers, sendCap, message, mediaUrl, uploading,
                imagePicker, numbersRaw, selectedIds, sending,
                showConfirm
            ) },
        )
    }
}
