package `in`.chat247.call2reply.ui.screens

/**
 * Private to this file; declaration order fixes each ordinal, DONE last.
 */
private enum class Step { PHONE, CALL_LOG, NOTIFICATIONS, BATTERY, AUTO_START, DONE }
