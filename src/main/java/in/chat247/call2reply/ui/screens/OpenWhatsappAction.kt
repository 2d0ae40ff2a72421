/*
 * Builds a callback that passes "whatsapp" to onNavigate when invoked.
 */
package `in`.chat247.call2reply.ui.screens

private fun OpenWhatsappAction(onNavigate: (String) -> Unit): () -> Unit =
    { onNavigate("whatsapp") }
