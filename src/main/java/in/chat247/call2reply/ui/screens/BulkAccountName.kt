/*
 * Maps a bulk account to the text shown for it: its name.
 */
package `in`.chat247.call2reply.ui.screens

import `in`.chat247.call2reply.api.ApiClient

internal val BulkAccountName: (ApiClient.BulkAccount) -> CharSequence = { it.name }
