/*
 * Hosts the signed-in shell: a scaffold with a six-item bottom bar and a NavHost holding those
 * tabs plus a setup guide route. On every resume it takes any pending chat stored in Prefs, clears
 * it and hands it to onChatClick. On first composition it registers a stored FCM token with the
 * API if Prefs says it is not yet registered. Tab buttons go through goTo, so each tab keeps a
 * single saved copy on top of home. The setup guide is pushed with a plain navigate, which leaves
 * Settings underneath it.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.api.ApiClient
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    onLogout: () -> Unit,
    onChatClick: (instanceId: String, chatId: String) -> Unit = { _, _ -> },
) {
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    // This is null until the NavHost attaches its first destination; while it is null, no bottom
    // item shows as selected.
    val current = backStack?.destination?.route
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Open a chat that was left pending in prefs, checked on each resume so that a notification
    // reaching the running activity (onNewIntent, then resume) opens its chat too
    LifecycleResumeEffect(Unit) {
        Prefs.getPendingChat(ctx)?.let { (instanceId, chatId) ->
            Prefs.clearPendingChat(ctx)
            onChatClick(instanceId, chatId)
        }
        // Nothing needs undoing on pause, but the effect block must end with this handler.
        onPauseOrDispose { }
    }
    LaunchedEffect(Unit) {
        // Register unregistered FCM token
        val token = Prefs.getFcmToken(ctx)
        // An empty string means no token is stored yet; an already registered token is not sent
        // again.
        if (token.isNotEmpty() && !Prefs.isFcmRegistered(ctx)) {
            scope.launch { ApiClient.registerFcmToken(ctx, token) }
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Selection compares the exact route string, so on "setup_guide" no item is
                // highlighted.
                NavigationBarItem(selected = current == "home", onClick = { nav.goTo("home") },
                    icon = { Icon(Icons.Filled.Home, null) },
                    label = { Text("Home") })
                NavigationBarItem(selected = current == "c2r", onClick = { nav.goTo("c2r") },
                    icon = { Icon(Icons.Filled.SmartToy, null) },
                    label = { Text("Call2Reply") })
                NavigationBarItem(selected = current == "whatsapp", onClick = { nav.goTo("whatsapp") },
                    icon = { Icon(Icons.Filled.Chat, null) },
                    label = { Text("WhatsApp") })
                NavigationBarItem(selected = current == "inbox", onClick = { nav.goTo("inbox") },
                    icon = { Icon(Icons.Filled.Inbox, null) },
                    label = { Text("Inbox") })
                NavigationBarItem(selected = current == "subscription", onClick = { nav.goTo("subscription") },
                    icon = { Icon(Icons.Filled.Subscriptions, null) },
                    label = { Text("Plan") })
                NavigationBarItem(selected = current == "settings", onClick = { nav.goTo("settings") },
                    icon = { Icon(Icons.Filled.Settings, null) },
                    label = { Text("Settings") })
            }
        }
    ) { pad ->
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(pad)) {
            composable("home") {
                HomeTab(
                    onNavigate = { route -> nav.goTo(route) },
                )
            }
            composable("setup_guide") {
                // Settings entered this screen with a plain navigate, so popping returns to
                // Settings.
                SetupGuideScreen(onBack = { nav.popBackStack() })
            }
            composable("c2r")          { C2rTab() }
            composable("whatsapp")     { WhatsAppTab() }
            composable("inbox")        { InboxScreen(onChatClick) }
            composable("subscription") { PlansScreen() }
            // This uses navigate rather than goTo so the guide stacks on Settings instead of
            // replacing it.
            composable("settings")     { SettingsScreen(onLogout, onGuide = { nav.navigate("setup_guide") }) }
        }
    }
}

/**
 * Switches tabs while keeping only the start destination beneath the new one. For example, going
 * home → inbox → settings pops inbox with its state saved, leaving home under settings, so Back
 * from settings goes to home.
 */
private fun NavHostController.goTo(route: String) {
    navigate(route) {
        popUpTo(graph.startDestinationId) { saveState = true }
        // launchSingleTop stops a second copy when the current tab is tapped again. restoreState
        // brings back the state that popUpTo saved for the chosen route.
        launchSingleTop = true; restoreState = true
    }
}
