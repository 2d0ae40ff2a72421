/*
 * Renders the bulk-send form: a message box, an image attach or remove control, a recipients box
 * with a live count, the send button and a fixed caution banner. It holds no state of its own;
 * every value it shows or edits lives in MutableState objects owned by the caller. `parsedNumbers`
 * and `sendCap` arrive already computed, so the recipient counts reflect whatever parsing the
 * caller applied to `numbersRawState`. Pressing send only raises `showConfirmState`, and the image
 * picker's result is handled by whoever registered `imagePicker`, so confirming, uploading and
 * sending all happen outside this function.
 */
package `in`.chat247.call2reply.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.chat247.call2reply.ui.theme.Gray600
import `in`.chat247.call2reply.ui.theme.Green34C7
import `in`.chat247.call2reply.ui.theme.Orange500
import `in`.chat247.call2reply.ui.theme.TextDark

@Composable
internal fun ColumnScope.BulkSendScreenColumnContent(
    parsedNumbers: List<String>,
    sendCap: Int,
    messageState: MutableState<String>,
    mediaUrlState: MutableState<String>,
    uploadingState: MutableState<Boolean>,
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    numbersRawState: MutableState<String>,
    selectedIdsState: MutableState<Set<Int>>,
    sendingState: MutableState<Boolean>,
    showConfirmState: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "MESSAGE",
            color = Gray600,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Each keystroke is written straight into `messageState`, untrimmed; the send check later
        // uses `isNotBlank`, so a message of only spaces counts as no text.
        OutlinedTextField(
            value = messageState.value,
            onValueChange = { messageState.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Type your message here...") },
            minLines = 4
        )
        // An empty media URL is the only signal for "no image"; any non-empty value, whatever its
        // content, shows the attached row instead of the button.
        if (mediaUrlState.value.length == 0) {
            // The button is disabled while `uploadingState` is true, so a second pick cannot start
            // during an upload, and its label reads "Uploading..." for that time.
            OutlinedButton(
                onClick = { imagePicker.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uploadingState.value,
                shape = RoundedCornerShape(10.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Image,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = if (uploadingState.value) "Uploading..." else "Attach Image")
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Green34C7.copy(alpha = 0.1f))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Image,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Green34C7
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Image attached \u2713",
                    modifier = Modifier.weight(1.0f),
                    color = TextDark,
                    fontSize = 13.sp
                )
                IconButton(
                    onClick = { mediaUrlState.value = "" },
                    modifier = Modifier.size(24.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Remove image",
                        modifier = Modifier.size(16.dp),
                        tint = Gray600
                    )
                }
            }
        }
        Text(
            text = "RECIPIENTS",
            color = Gray600,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The raw recipients text is stored exactly as typed; splitting it into numbers happens
        // before `parsedNumbers` is passed in.
        OutlinedTextField(
            value = numbersRawState.value,
            onValueChange = { numbersRawState.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("(one number per line)") },
            supportingText = {
                Text(
                    text = "${parsedNumbers.size} / $sendCap numbers \u00b7 ${selectedIdsState.value.size} account(s) selected",
                    fontSize = 11.sp,
                    color = if (parsedNumbers.size > sendCap) Orange500 else Gray600
                )
            },
            minLines = 4
        )
        // Sending needs recipients within the cap, at least one account and either text or an image
        val sendEnabled = !sendingState.value &&
            !uploadingState.value &&
            parsedNumbers.isNotEmpty() &&
            selectedIdsState.value.isNotEmpty() &&
            (messageState.value.isNotBlank() || mediaUrlState.value.length > 0) &&
            parsedNumbers.size <= sendCap
        // Tapping only sets the confirmation flag; the button stays disabled while a send or
        // upload is in progress. With 60 numbers and a cap of 50 it stays disabled even when the
        // message and accounts are set.
        Button(
            onClick = { showConfirmState.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = sendEnabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Green34C7)
        ) {
            Text(
                text = if (sendingState.value) "Sending..." else "Send to ${parsedNumbers.size} numbers",
                fontWeight = FontWeight.SemiBold
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Orange500.copy(alpha = 0.1f))
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Orange500
            )
            Spacer(modifier = Modifier.width(8.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "WhatsApp Anti-Blocking Caution",
                    color = TextDark,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // These limits are fixed text and are not derived from `sendCap` or from any
                // sending logic shown here.
                Text(
                    text = "\u2022 Send max 50 messages per account per day\n\u2022 Don't send to numbers that are not on WhatsApp\n\u2022 Messages go out with a 5\u201310 second gap between each",
                    color = Gray600,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
            }
        }
    }
}
