package `in`.chat247.call2reply.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One step of the setup guide.
 */
internal data class GuideStep(
    val number: Int,
    val title: String,
    val description: String,
    val tips: List<String>,
    val icon: ImageVector,
    val color: Color
)
