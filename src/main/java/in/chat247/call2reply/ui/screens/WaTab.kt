/*
 * ConnectView tab choice, assigned by ConnectViewSetQrTab and ConnectViewSetPairingTab.
 */
package `in`.chat247.call2reply.ui.screens

internal enum class WaTab { QR, PAIRING }
