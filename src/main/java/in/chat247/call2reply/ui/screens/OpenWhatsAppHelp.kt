/*
 * Launches a WhatsApp chat link with a prefilled help message through an ACTION_VIEW intent
 * started from the supplied context.
 */
package `in`.chat247.call2reply.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenWhatsAppHelp(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        ctx.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/910000000000?text=Hi%2C+I+need+help+with+Call2Reply")
            )
        )
    }
}
