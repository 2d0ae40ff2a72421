package `in`.chat247.call2reply.ui.screens

/**
 * Private to this file, so only code here can name it.
 */
private enum class WaSubTab { CONNECT, BULK }
