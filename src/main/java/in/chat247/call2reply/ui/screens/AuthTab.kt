/*
 * Lists the two authentication tabs, LOGIN and REGISTER, for tab selection.
 */
package `in`.chat247.call2reply.ui.screens

enum class AuthTab { LOGIN, REGISTER }
