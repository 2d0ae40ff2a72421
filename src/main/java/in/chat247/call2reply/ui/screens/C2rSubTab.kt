/*
 * Lists the three sub-tabs, STATS, HISTORY and SETTINGS, for tab selection.
 */
package `in`.chat247.call2reply.ui.screens

enum class C2rSubTab { STATS, HISTORY, SETTINGS }
