package `in`.chat247.call2reply.ui.screens

/**
 * Declaration order fixes each ordinal, DONE last.
 */
internal enum class Step { PHONE, CALL_LOG, NOTIFICATIONS, BATTERY, AUTO_START, DONE }
