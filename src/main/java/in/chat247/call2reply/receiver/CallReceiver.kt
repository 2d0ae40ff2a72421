/*
 * Watches phone state broadcasts to detect when a call ends and hands the call to
 * CallMonitorService. An outgoing call's number and start time come from NEW_OUTGOING_CALL, and
 * its duration is measured up to the next return to IDLE. A call that ends with no outgoing number
 * pending is treated as incoming, and the service is asked to look it up from the time ringing
 * began.
 */
package `in`.chat247.call2reply.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log

import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.service.CallMonitorService

/**
 * CallReceiver — triggered by PHONE_STATE and NEW_OUTGOING_CALL broadcasts.
 */
class CallReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "C2R/Receiver"
        /**
         * Kept in the companion so this state carries over from one broadcast to the next within
         * the process.
         */
        private var prevState = TelephonyManager.EXTRA_STATE_IDLE
        private var incomingCallStart = 0L
        private var outgoingNumber: String? = null
        private var outgoingStart = 0L
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            "android.intent.action.PHONE_STATE" -> {
                if (!Prefs.isRegistered(ctx)) return
                val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
                Log.d(TAG, "State: $prevState → $state")

                if (state == TelephonyManager.EXTRA_STATE_RINGING) {
                    incomingCallStart = System.currentTimeMillis()
                } else if (state == TelephonyManager.EXTRA_STATE_IDLE &&
                           prevState != TelephonyManager.EXTRA_STATE_IDLE) {

                    // IDLE after any other state marks a call ending; repeated IDLE broadcasts are
                    // ignored because prevState is already IDLE.
                    val outNum = outgoingNumber
                    if (outNum != null) {
                        outgoingNumber = null
                        val dur = ((System.currentTimeMillis() - outgoingStart) / 1000).toInt()
                        outgoingStart = 0L
                        // Example: IDLE arriving 1.5 s after the outgoing broadcast gives dur 1
                        // and rejected, while 40 s gives outgoing.
                        val t = if (dur < 2) "rejected" else "outgoing"
                        CallMonitorService.start(ctx, outNum, t, dur, System.currentTimeMillis())
                    } else {
                        // Incoming call ended — let the service look up calls since it started ringing
                        val since = incomingCallStart
                        incomingCallStart = 0L
                        CallMonitorService.startLookup(ctx, since)
                    }
                }
                prevState = state
            }
            "android.intent.action.NEW_OUTGOING_CALL" -> {
                // Number and start time are stored without the registration check and are used
                // only when the next call ends.
                outgoingNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER")
                outgoingStart  = System.currentTimeMillis()
                Log.d(TAG, "Outgoing call to: $outgoingNumber")
            }
        }
    }
}
