package `in`.chat247.call2reply

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import `in`.chat247.call2reply.receiver.CallLogPoller
import `in`.chat247.call2reply.ui.screens.ChatScreen
import `in`.chat247.call2reply.ui.screens.LoginScreen
import `in`.chat247.call2reply.ui.screens.MainScreen
import `in`.chat247.call2reply.ui.screens.OnboardingScreen
import `in`.chat247.call2reply.ui.screens.SplashScreen
import `in`.chat247.call2reply.ui.theme.Call2ReplyTheme
import `in`.chat247.call2reply.worker.CallSyncWorker

private enum class AppScreen { SPLASH, LOGIN, ONBOARDING, MAIN }

/**
 * The app's root: splash, then log-in or the main screen by the stored login; onboarding after the
 * first log-in; a chat opened from the inbox or a notification shows over the main screen.
 */
@Composable
fun App() {
    val ctx = LocalContext.current
    var screen by remember { mutableStateOf(AppScreen.SPLASH) }
    var chat by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Keeps the main screen's tab and scroll state while a chat is open.
    val saved = rememberSaveableStateHolder()
    Call2ReplyTheme {
        when (screen) {
            AppScreen.SPLASH -> SplashScreen(onLoggedIn = { screen = AppScreen.MAIN }, onNotLoggedIn = { screen = AppScreen.LOGIN })
            AppScreen.LOGIN -> LoginScreen(onLoggedIn = {
                screen = if (Prefs.isOnboardingDone(ctx)) AppScreen.MAIN else AppScreen.ONBOARDING
            })
            AppScreen.ONBOARDING -> OnboardingScreen(onDone = { screen = AppScreen.MAIN })
            AppScreen.MAIN -> {
                LaunchedEffect(Unit) {
                    if (Prefs.isRegistered(ctx)) { CallLogPoller.schedule(ctx); CallSyncWorker.schedule(ctx) }
                }
                val open = chat
                if (open != null) ChatScreen(open.first, open.second, onBack = { chat = null })
                else saved.SaveableStateProvider("main") {
                    MainScreen(onLogout = { screen = AppScreen.LOGIN }, onChatClick = { inst, id -> chat = inst to id })
                }
            }
        }
    }
}
