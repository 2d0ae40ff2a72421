/*
 * Hides the battery dialog, then asks the system to exempt this app's package from battery
 * optimization. If that launch throws, it opens the general battery optimization settings list
 * instead.
 */
package `in`.chat247.call2reply.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.runtime.MutableState

internal class BatteryOptimizationRequest(
    private val ctx: Context,
    private val showBatteryDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The dialog is hidden before either launch, so it closes even if both launches fail.
        showBatteryDialog.value = false
        try {
            ctx.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${ctx.packageName}")
                }
            )
        } catch (e: Exception) {
            // Fall back to the general battery optimization settings list
            try {
                // Any exception from this fallback launch is swallowed.
                ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Exception) {}
        }
    }
}
