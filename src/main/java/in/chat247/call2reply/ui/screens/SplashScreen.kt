/*
 * Shows a white, centred splash (logo, "Chat247" title, subtitle and a small spinner) for two
 * seconds, then routes by login state. A one-time effect waits, reads Prefs.isLoggedIn with the
 * current context and calls exactly one of the two callbacks. Nothing here stops the spinner or
 * leaves the screen; that is left to whichever callback runs.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.R
import `in`.chat247.call2reply.ui.theme.Blue0066FF
import `in`.chat247.call2reply.ui.theme.Gray600
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onLoggedIn: () -> Unit, onNotLoggedIn: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on Unit, the effect starts once on entering composition, and recomposition does not
    // restart it; if the screen leaves composition during the wait, the coroutine is cancelled and
    // neither callback fires.
    LaunchedEffect(Unit) {
        delay(2000)
        // The login state is read after the two-second wait, not before.
        if (Prefs.isLoggedIn(ctx)) onLoggedIn() else onNotLoggedIn()
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painter = painterResource(R.drawable.chat247_logo), contentDescription = "chat247", modifier = Modifier.size(200.dp))
            Spacer(Modifier.height(20.dp))
            Text("Chat247", color = Blue0066FF, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("Call2Reply • WhatsApp CRM", color = Gray600, fontSize = 14.sp)
            Spacer(Modifier.height(48.dp))
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Blue0066FF, strokeWidth = 3.dp)
        }
    }
}
