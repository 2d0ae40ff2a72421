/*
 * Holds one instance's id, name, connection flag and optional avatar.
 */
package `in`.chat247.call2reply.api

data class InstanceItem(
    val instanceId: String,
    val name: String,
    val isConnected: Boolean,
    val avatar: String?
)
