/*
 * Draws an icon button that toggles a Boolean state owned by the caller, which a password field
 * can share to switch masking.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PasswordVisibilityButton(showPass: MutableState<Boolean>) {
    IconButton(onClick = {
        showPass.value = !showPass.value
    }) {
        // Shows the crossed-out eye while the state is true and the open eye while it is false.
        Icon(
            imageVector = if (showPass.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = null
        )
    }
}
