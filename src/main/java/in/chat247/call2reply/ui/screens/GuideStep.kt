package `in`.chat247.call2reply.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code in this file can create or read these steps.
 */
private data class GuideStep(
    val number: Int,
    val title: String,
    val description: String,
    val tips: List<String>,
    val icon: ImageVector,
    val color: Color
)
