/*
 * Three-way state: still loading, then either connected or disconnected.
 */
package `in`.chat247.call2reply.ui.screens

enum class WaState { LOADING, CONNECTED, DISCONNECTED }
