package `in`.chat247.call2reply.ui.screens

/**
 * The WhatsApp tab's two sub-tabs, in tab order.
 */
internal enum class WaSubTab { CONNECT, BULK }
