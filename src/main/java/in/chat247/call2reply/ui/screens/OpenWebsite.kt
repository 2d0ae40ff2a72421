/*
 * Opens the company website through an ACTION_VIEW intent started from the given context.
 */
package `in`.chat247.call2reply.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenWebsite(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example")))
    }
}
