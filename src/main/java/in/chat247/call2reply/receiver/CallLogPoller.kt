/*
 * Polls the system call log on a self-renewing alarm chain and forwards each new call to
 * CallMonitorService, classified as incoming, missed, outgoing or rejected. The companion arms,
 * cancels and checks one PendingIntent, and each alarm fires onReceive, which polls and then arms
 * the next alarm. Progress is kept through Prefs as the highest call log ID seen, so a call is
 * forwarded at most once. On the first poll that ID is set to the newest existing call, so earlier
 * history is skipped.
 */
package `in`.chat247.call2reply.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.CallLog
import android.util.Log

import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.service.CallMonitorService

/**
 * CallLogPoller
 *
 * Runs every 10 seconds via AlarmManager.
 * Queries CallLog for any calls newer than the last one we processed
 * and hands them to CallMonitorService.
 */
class CallLogPoller : BroadcastReceiver() {

    companion object {
        private const val TAG = "C2R/Poller"
        private const val REQUEST_CODE = 42
        const val POLL_INTERVAL_MS = 10_000L   // 10 seconds

        fun schedule(ctx: Context) {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = pendingIntent(ctx)
            val triggerAt = System.currentTimeMillis() + POLL_INTERVAL_MS
            // Use setExact if available, fall back to set (inexact is OK here)
            try {
                am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                Log.d(TAG, "Next poll in ${POLL_INTERVAL_MS / 1000}s")
            } catch (e: Exception) {
                // Reached when setExact throws, for example when exact alarms are not permitted;
                // the inexact alarm may fire later than ten seconds.
                am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
        }

        fun cancel(ctx: Context) {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(pendingIntent(ctx))
        }

        fun isScheduled(ctx: Context): Boolean {
            val pi = PendingIntent.getBroadcast(
                ctx, REQUEST_CODE,
                Intent(ctx, CallLogPoller::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so true means a
            // matching one already exists.
            return pi != null
        }

        /**
         * Same request code and target every time, so a new schedule replaces the pending alarm
         * and cancel finds it.
         */
        private fun pendingIntent(ctx: Context): PendingIntent =
            PendingIntent.getBroadcast(
                ctx, REQUEST_CODE,
                Intent(ctx, CallLogPoller::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // Returning here skips the reschedule, so the alarm chain stops while the app is
        // unregistered.
        if (!Prefs.isRegistered(ctx)) return
        Log.d(TAG, "Polling call log…")
        checkRecentCalls(ctx)
        // Always reschedule next poll
        schedule(ctx)
    }

    private fun checkRecentCalls(ctx: Context) {
        try {
            val lastId = Prefs.getLastSeenCallId(ctx)
            // A negative stored ID means no baseline has been recorded yet.
            if (lastId < 0L) {
                // First poll — just record the latest call ID, don't process old calls
                initLastSeenCallId(ctx)
                return
            }

            val projection = arrayOf(
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE,
                CallLog.Calls.DURATION,
                CallLog.Calls.DATE,
            )
            // Only rows above the saved ID are read, in date order, so calls are forwarded oldest
            // first.
            val selection = "${CallLog.Calls._ID} > ?"
            val cursor = ctx.contentResolver.query(
                CallLog.Calls.CONTENT_URI, projection, selection,
                arrayOf(lastId.toString()),
                "${CallLog.Calls.DATE} ASC"
            ) ?: return

            var maxId = lastId
            cursor.use { c ->
                while (c.moveToNext()) {
                    val id       = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls._ID))
                    // A row without a number is skipped before maxId is updated, so it does not
                    // advance the saved ID.
                    val number   = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER)) ?: continue
                    val type     = c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE))
                    val duration = c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.DURATION))
                    val date     = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DATE))

                    // Recorded before classification, so rows dropped by the type check below
                    // still advance the saved ID.
                    if (id > maxId) maxId = id

                    val callType = when (type) {
                        // An answered call lasting 1 second or less counts as missed: duration 1
                        // gives missed, duration 5 gives incoming.
                        CallLog.Calls.INCOMING_TYPE -> if (duration > 1) "incoming" else "missed"
                        // Outgoing calls are dropped unless the outgoing setting is on.
                        CallLog.Calls.OUTGOING_TYPE -> if (Prefs.isSendOutgoing(ctx)) "outgoing" else continue
                        CallLog.Calls.MISSED_TYPE   -> "missed"
                        CallLog.Calls.REJECTED_TYPE -> "rejected"
                        else                        -> continue
                    }

                    Log.i(TAG, "Poller: $callType from $number (${duration}s)")
                    CallMonitorService.start(ctx, number, callType, duration, date)
                }
            }

            if (maxId > lastId) {
                Prefs.setLastSeenCallId(ctx, maxId)
            }
            // Stamped after every completed query, even when no new calls were found, but not
            // after a null cursor or an exception.
            Prefs.setLastPollTime(ctx, System.currentTimeMillis())

        } catch (e: Exception) {
            Log.e(TAG, "Poll failed: ${e.message}")
        }
    }

    /** On first run: set lastSeenCallId to the most recent call so we skip all history */
    private fun initLastSeenCallId(ctx: Context) {
        try {
            val cursor = ctx.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls._ID),
                null, null,
                "${CallLog.Calls._ID} DESC"
            )
            // Falling back to 0 makes the next poll read every call with an ID above zero.
            if (cursor == null) {
                Prefs.setLastSeenCallId(ctx, 0L)
                return
            }
            cursor.use { c ->
                val maxId = if (c.moveToFirst()) c.getLong(c.getColumnIndexOrThrow(CallLog.Calls._ID))
                else 0L
                Prefs.setLastSeenCallId(ctx, maxId)
                Log.d(TAG, "Poller initialized at call log ID $maxId")
            }
        } catch (e: Exception) {
            Prefs.setLastSeenCallId(ctx, 0L)
        }
    }
}
