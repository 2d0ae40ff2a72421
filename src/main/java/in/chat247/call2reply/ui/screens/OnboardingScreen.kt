/*
 * Walks a first-run user through a device-specific sequence of setup screens, one at a time, and
 * reports completion through onDone. OnboardingScreen builds the step list once from the OS
 * version and manufacturer, keeps a saveable index into it, and renders the matching private step
 * composable. Each step moves forward by calling the shared next lambda, either from a permission
 * or settings result callback or from a skip button. The three permission steps share one
 * permissionDenied flag, which is cleared whenever the index changes. The final step records
 * completion through Prefs before handing control back to the caller.
 */
package `in`.chat247.call2reply.ui.screens

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.ui.theme.Green500

/**
 * Steps only move forward, since no back action exists, so index only grows from 0 to steps.size -
 * 1.
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current

    // remember keeps the list stable across recompositions, and its contents depend only on the OS
    // version and manufacturer, so a restored index still points at the same step. For example,
    // API 33+ with a matched manufacturer gives six steps, while API 30 with an unmatched one
    // gives four: phone, call log, battery, done.
    val steps = remember {
        buildList {
            add(Step.PHONE)
            add(Step.CALL_LOG)
            // The notification runtime permission exists only from API 33 (TIRAMISU), so older
            // systems skip this step entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Step.NOTIFICATIONS)
            add(Step.BATTERY)
            if (isOemWithAutoStart()) add(Step.AUTO_START)
            add(Step.DONE)
        }
    }

    // rememberSaveable lets the current position survive configuration changes such as rotation.
    var index by rememberSaveable { mutableIntStateOf(0) }
    var permissionDenied by remember { mutableStateOf(false) }
    val step = steps[index]
    // At the last index next calls onDone instead of incrementing, so index never passes
    // steps.size - 1. With four steps, next at index 3 finishes rather than reading steps[4].
    val next: () -> Unit = { if (index < steps.size - 1) index++ else onDone() }

    // Clears the denial banner whenever the step changes, so a refusal on the phone step does not
    // show up on the call log step.
    LaunchedEffect(index) { permissionDenied = false }

    // Each permission step has its own launcher. A grant advances at once, while a refusal sets
    // the flag that switches PermissionStep into its retry layout without moving index.
    val phoneLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) { permissionDenied = false; next() } else permissionDenied = true }

    val callLogLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) { permissionDenied = false; next() } else permissionDenied = true }

    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) { permissionDenied = false; next() } else permissionDenied = true }

    // The battery and auto-start steps share this launcher. The result is ignored, so any return
    // from the opened screen advances, whether or not the user changed the setting.
    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { next() }

    Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Step dots
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Draws one dot per entry in steps, so the count matches the device-specific list.
                // The current dot is larger and uses the primary color.
                steps.forEachIndexed { i, _ ->
                    val active = i == index
                    Surface(
                        modifier = Modifier.size(if (active) 10.dp else 8.dp),
                        shape = MaterialTheme.shapes.extraLarge,
                        color = if (active) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.primaryContainer
                    ) {}
                }
            }

            Spacer(Modifier.height(8.dp))

            // A branch renders only if its step was added to steps, so the NOTIFICATIONS and
            // AUTO_START branches are reached only on devices that included them.
            when (step) {
                Step.PHONE -> PermissionStep(
                    icon = Icons.Default.Phone,
                    title = "Phone Permission",
                    description = "Call2Reply needs to know when a call starts or ends. This is how it detects calls to sync. Call state is used only on your device to trigger a sync — it is not shared with anyone else.",
                    buttonLabel = "Grant Phone Permission",
                    denied = permissionDenied,
                    onGrant = { phoneLauncher.launch(Manifest.permission.READ_PHONE_STATE) },
                    onOpenSettings = { openAppSettings(ctx) }
                )

                Step.CALL_LOG -> PermissionStep(
                    icon = Icons.Default.History,
                    title = "Call Log Permission",
                    description = "Call2Reply collects call log data (caller's number, call type and duration) and securely uploads it to your callsync.example account. This is required to send your automatic WhatsApp replies and show call history in your dashboard. Your call data is never sold or shared with third parties, and you can delete it anytime from your account.",
                    buttonLabel = "Grant Call Log Permission",
                    denied = permissionDenied,
                    onGrant = { callLogLauncher.launch(Manifest.permission.READ_CALL_LOG) },
                    onOpenSettings = { openAppSettings(ctx) }
                )

                Step.NOTIFICATIONS -> PermissionStep(
                    icon = Icons.Default.Notifications,
                    title = "Notification Permission",
                    description = "Android 13+ requires explicit permission for notifications. Call2Reply shows a silent background notification to stay active.",
                    buttonLabel = "Grant Notification Permission",
                    denied = permissionDenied,
                    onGrant = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        else next()
                    },
                    onOpenSettings = { openAppSettings(ctx) }
                )

                Step.BATTERY -> BatteryStep(
                    ctx = ctx,
                    onNext = {
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                            // The package: URI targets this app, so the system dialog asks about
                            // exempting only this package.
                            data = Uri.parse("package:${ctx.packageName}")
                        }
                        try { settingsLauncher.launch(intent) } catch (e: Exception) { next() }
                    },
                    onSkip = next
                )

                Step.AUTO_START -> AutoStartStep(
                    ctx = ctx,
                    onNext = {
                        val intent = getAutoStartIntent(ctx)
                        try {
                            // A null intent means no known or installed auto-start screen was
                            // found for this manufacturer, so the button just advances. A
                            // manufacturer matched by isOemWithAutoStart but absent from
                            // getAutoStartIntent also lands here.
                            if (intent != null) settingsLauncher.launch(intent) else next()
                        } catch (e: Exception) { next() }
                    },
                    onSkip = next
                )

                Step.DONE -> DoneStep(
                    onDone = { Prefs.setOnboardingDone(ctx); onDone() }
                )
            }
        }
    }
}

/**
 * Shared layout for the three runtime-permission steps. onGrant starts the request, and
 * onOpenSettings is offered only after a denial.
 */
@Composable
private fun PermissionStep(
    icon: ImageVector,
    title: String,
    description: String,
    buttonLabel: String,
    denied: Boolean,
    onGrant: () -> Unit,
    onOpenSettings: () -> Unit
) {
    Icon(icon, null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
    Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Text(description, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    // After a refusal, the same onGrant serves as the retry. The settings link covers the case
    // where the system stops showing the request dialog and the launcher keeps reporting a denial.
    if (denied) {
        Text(
            "Permission denied — Call2Reply can't detect calls without it.",
            color = MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
        Button(onClick = onGrant, modifier = Modifier.fillMaxWidth()) { Text("Try Again") }
        TextButton(onClick = onOpenSettings) { Text("Open App Settings") }
    } else {
        Button(onClick = onGrant, modifier = Modifier.fillMaxWidth()) { Text(buttonLabel) }
    }
}

@Composable
private fun BatteryStep(ctx: Context, onNext: () -> Unit, onSkip: () -> Unit) {
    // Checked once when the step first composes and not re-read afterwards. Below API 23 (M) there
    // is no battery optimization, so the app counts as already exempt and only Continue is shown.
    val isIgnoring = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(ctx.packageName)
        else true
    }
    Icon(Icons.Default.BatteryFull, null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
    Text("Battery Optimization", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Text(
        "Disable battery optimization for Call2Reply so it keeps running in the background even when the screen is off.",
        textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium
    )
    // Continue and Skip both call onSkip, which is next, so only the non-exempt branch launches
    // the system request.
    if (isIgnoring) {
        Text("✓ Already disabled", color = Green500, fontWeight = FontWeight.Medium)
        Button(onClick = onSkip, modifier = Modifier.fillMaxWidth()) { Text("Continue") }
    } else {
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text("Disable Battery Optimization") }
        TextButton(onClick = onSkip) { Text("Skip for now") }
    }
}

@Composable
private fun AutoStartStep(ctx: Context, onNext: () -> Unit, onSkip: () -> Unit) {
    // The lowercase copy is used for matching, and the raw manufacturer string is shown to the
    // user as is.
    val mfr = Build.MANUFACTURER.lowercase()
    val oemName = Build.MANUFACTURER
    Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
    Text("Enable Auto-Start", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Text(
        "$oemName phones restrict apps from starting automatically after boot. Enable Auto-Start for Call2Reply so it works after a phone restart.",
        textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium
    )
    // OEM instruction card
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Matching is by substring and the first matching branch wins. Any other manufacturer,
            // including one listed only in isOemWithAutoStart, gets the generic two-line text.
            val instructions = when {
                mfr.contains("xiaomi") -> listOf("Open Security app", "Tap 'Manage apps'", "Find Call2Reply", "Enable 'Autostart'")
                mfr.contains("vivo")   -> listOf("Open iManager", "Tap 'App Manager'", "Find Call2Reply", "Enable 'Allow auto-run'")
                mfr.contains("oppo") || mfr.contains("realme") -> listOf("Open Settings → App Management", "Find Call2Reply", "Enable 'Auto Launch'")
                mfr.contains("huawei") -> listOf("Open Settings → Battery", "Find Call2Reply", "Enable 'App Launch'")
                mfr.contains("oneplus") -> listOf("Open Settings → Battery", "Find Call2Reply → Background Activity", "Allow 'Run in background'")
                else -> listOf("Open Settings → Apps → Call2Reply", "Enable background activity and auto-start")
            }
            instructions.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
        }
    }
    Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text("Open Settings") }
    TextButton(onClick = onSkip) { Text("Continue Anyway") }
}

@Composable
private fun DoneStep(onDone: () -> Unit) {
    Text("✅", fontSize = 72.sp)
    Text("Call2Reply is Active!", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Text(
        "Make a test call to yourself — it should appear in the History tab within 30 seconds.",
        textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium
    )
    Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Start Using Call2Reply") }
}

/**
 * Opened with startActivity rather than a launcher, so coming back neither advances nor clears the
 * denial. The user lands on the same step and taps Try Again.
 */
private fun openAppSettings(ctx: Context) {
    ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:${ctx.packageName}")
    })
}

/**
 * Decides whether the auto-start step is added at all, and it checks one more manufacturer than
 * getAutoStartIntent handles.
 */
private fun isOemWithAutoStart(): Boolean {
    val mfr = Build.MANUFACTURER.lowercase()
    return mfr.contains("vivo") || mfr.contains("oppo") || mfr.contains("xiaomi") ||
           mfr.contains("realme") || mfr.contains("oneplus") || mfr.contains("huawei") ||
           mfr.contains("meizu")
}

/**
 * Builds an explicit intent for a known manufacturer's auto-start screen and returns it only if it
 * resolves on this device.
 */
private fun getAutoStartIntent(ctx: Context): Intent? {
    val mfr = Build.MANUFACTURER.lowercase()
    val intent = when {
        mfr.contains("xiaomi") -> Intent().setComponent(ComponentName(
            "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        mfr.contains("oppo") || mfr.contains("realme") -> Intent().setComponent(ComponentName(
            "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.FakeActivity"))
        mfr.contains("vivo") -> Intent().setComponent(ComponentName(
            "com.vivo.permissionmanagement", "com.vivo.permissionmanagement.activity.SoftPermissionDetailActivity"))
        mfr.contains("huawei") -> Intent().setComponent(ComponentName(
            "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
        mfr.contains("oneplus") -> Intent().setComponent(ComponentName(
            "com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"))
        else -> null
    }
    // resolveActivity returns null when that component is not installed, and any exception also
    // becomes null, so callers need only the null check.
    return try {
        if (intent != null && ctx.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) intent else null
    } catch (e: Exception) { null }
}
