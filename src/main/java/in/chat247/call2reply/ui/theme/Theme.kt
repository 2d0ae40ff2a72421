/*
 * Wraps composable content in MaterialTheme with one light color scheme built from the brand
 * colors. Screens inside Call2ReplyTheme read these roles through MaterialTheme.colorScheme.
 */
package `in`.chat247.call2reply.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any role not set here keeps the Material 3 light default.
 */
private val LightColors = lightColorScheme(
    primary            = Blue0066FF,
    onPrimary          = Color.White,
    primaryContainer   = BlueF0F7FF,
    secondary          = Blue00AAFF,
    onSecondary        = Color.White,
    background         = Color.White,
    onBackground       = TextDark,
    surface            = Color.White,
    onSurface          = TextDark,
    onSurfaceVariant   = Gray600
)

@Composable
fun Call2ReplyTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
