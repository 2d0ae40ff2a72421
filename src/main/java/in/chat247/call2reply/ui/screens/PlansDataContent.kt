/*
 * Renders a summary of the user's current plan as a padded column of white text: a small caption,
 * the plan name with an optional orange "TRIAL" pill, and an optional remaining-days line.
 * Everything it shows comes from the PlansData passed to the constructor. The caller passes its
 * ColumnScope into invoke.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.ui.theme.Orange500

// Card content showing the current plan's name, trial badge and remaining days.
internal class PlansDataContent(private val data: ApiClient.PlansData) {

    /**
     * Builds its own padded Column, so the layout does not depend on the scope it is given.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier              = Modifier.padding(20.dp),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = androidx.compose.ui.Alignment.Start
        ) {
            Text(
                "Current plan",
                color    = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f),
                fontSize = 12.sp
            )
            Spacer(Modifier.height(4.dp))
            // Keeps the plan name and the optional badge on one line, centred vertically so the
            // smaller badge lines up with the 22 sp name.
            Row(
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    data.currentName,
                    color      = androidx.compose.ui.graphics.Color.White,
                    fontSize   = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                // Only trial plans get the badge and its leading 8 dp spacer, so non-trial names
                // have no trailing gap.
                if (data.currentIsTrial) {
                    Spacer(Modifier.width(8.dp))
                    // The modifier order matters: clip comes before background so the orange fill
                    // takes the rounded shape, and padding comes last so the gap sits inside the
                    // pill.
                    Box(
                        modifier         = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(Orange500)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        contentAlignment = androidx.compose.ui.Alignment.TopStart
                    ) {
                        Text("TRIAL", color = androidx.compose.ui.graphics.Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // A negative currentDaysLeft hides the whole line, spacer included; zero still shows,
            // as "0 days remaining".
            if (data.currentDaysLeft >= 0) {
                Spacer(Modifier.height(4.dp))
                // Plural suffix: 1 gives "1 day remaining" and 5 gives "5 days remaining". Counts
                // of 3 or less, such as 0 or 2, switch to the fixed colour literal; larger counts
                // use white at 0.9 alpha.
                Text(
                    "${data.currentDaysLeft} day${if (data.currentDaysLeft == 1) "" else "s"} remaining",
                    color    = if (data.currentDaysLeft <= 3)
                        androidx.compose.ui.graphics.Color(0xFFFFD6D1)
                    else
                        androidx.compose.ui.graphics.Color.White.copy(alpha = 0.9f),
                    fontSize = 13.sp
                )
            }
        }
    }
}
