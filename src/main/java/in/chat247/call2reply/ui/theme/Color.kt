/*
 * Declares fixed, fully opaque ARGB color constants for the Compose UI. Theme.kt builds its light
 * Material color scheme from the blue, text and gray values here. Every other value is a top-level
 * constant that composables can reference directly.
 */
package `in`.chat247.call2reply.ui.theme

import androidx.compose.ui.graphics.Color

// ── Blue theme ───────────────────────────────────────────────────────────────
val Blue0066FF   = Color(0xFF0066FF)   // primary brand
val Blue00AAFF   = Color(0xFF00AAFF)   // lighter / secondary
val Blue0044CC   = Color(0xFF0044CC)   // darker accent
val BlueF0F7FF   = Color(0xFFF0F7FF)   // light tint background
val TextDark     = Color(0xFF1A1A2E)
val Red500       = Color(0xFFF44336)
val Green500     = Color(0xFF4CAF50)
val Orange500    = Color(0xFFFF9800)
val Purple500    = Color(0xFF9C27B0)

val Gray50       = Color(0xFFFAFAFA)
val Gray200      = Color(0xFFEEEEEE)
val Gray600      = Color(0xFF757575)
val RedFF3B30    = Color(0xFFFF3B30)
val Green34C7    = Color(0xFF34C759)
val PurpleAF52   = Color(0xFFAF52DE)

val Blue500 = Color(0xFF2196F3)
