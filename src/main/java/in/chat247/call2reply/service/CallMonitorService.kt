package `in`.chat247.call2reply.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.provider.CallLog
import android.util.Log
import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.db.AppDatabase
import `in`.chat247.call2reply.db.CallLogEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Receives each finished call from CallReceiver, CallLogPoller and CallSyncWorker, stores it in
 * Room and reports it to the server once. Work runs on the IO dispatcher; the service stops itself
 * when the call is handled.
 */
class CallMonitorService : Service() {

    companion object {
        private const val TAG = "C2R/CallMonitor"
        private const val EXTRA_NUMBER = "number"
        private const val EXTRA_TYPE = "event_type"
        private const val EXTRA_DURATION = "duration"
        private const val EXTRA_DATE = "call_date"
        private const val EXTRA_SINCE = "lookup_since"

        // One call at a time, so the poller and the worker cannot both send the same row.
        private val lock = Mutex()

        fun start(ctx: Context, number: String, eventType: String, duration: Int, callDate: Long) {
            ctx.startService(Intent(ctx, CallMonitorService::class.java)
                .putExtra(EXTRA_NUMBER, number).putExtra(EXTRA_TYPE, eventType)
                .putExtra(EXTRA_DURATION, duration).putExtra(EXTRA_DATE, callDate))
        }

        /** Looks the call up in the call log: the newest since sinceMillis, or the newest when 0. */
        fun startLookup(ctx: Context, sinceMillis: Long) {
            ctx.startService(Intent(ctx, CallMonitorService::class.java).putExtra(EXTRA_SINCE, sinceMillis))
        }
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scope.launch {
            try {
                when {
                    intent == null -> {}
                    intent.hasExtra(EXTRA_SINCE) -> lookup(intent.getLongExtra(EXTRA_SINCE, 0L))
                    else -> handle(intent.getStringExtra(EXTRA_NUMBER) ?: "", intent.getStringExtra(EXTRA_TYPE) ?: "",
                        intent.getIntExtra(EXTRA_DURATION, 0), intent.getLongExtra(EXTRA_DATE, 0L))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Call not handled: ${e.message}")
            } finally {
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    private suspend fun lookup(since: Long) {
        // The log's date is when the call began, which may be a moment before the ring was seen.
        val selection = if (since > 0) "${CallLog.Calls.DATE} >= ?" else null
        val args = if (since > 0) arrayOf((since - 5_000L).toString()) else null
        contentResolver.query(CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE),
            selection, args, "${CallLog.Calls.DATE} DESC")?.use { c ->
            if (!c.moveToFirst()) return
            val duration = c.getInt(2)
            val type = when (c.getInt(1)) {
                CallLog.Calls.INCOMING_TYPE -> if (duration > 1) "incoming" else "missed"
                CallLog.Calls.OUTGOING_TYPE -> if (Prefs.isSendOutgoing(this)) "outgoing" else return
                CallLog.Calls.MISSED_TYPE   -> "missed"
                CallLog.Calls.REJECTED_TYPE -> "rejected"
                else                        -> return
            }
            handle(c.getString(0) ?: return, type, duration, c.getLong(3))
        }
    }

    private suspend fun handle(number: String, eventType: String, duration: Int, callDate: Long) = lock.withLock {
        // The poller and the worker both see the call log's number and date for the same row.
        val key = "$number|$callDate"
        if (number.isEmpty() || Prefs.hasSentCallKey(this, key)) return@withLock
        val dao = AppDatabase.get(this).callLogDao()
        val id = dao.insert(CallLogEntity(mobile = number, eventType = eventType, duration = duration, callTimestamp = callDate))
        if (ApiClient.sendCallEvent(this, number, eventType, duration)) {
            dao.markSynced(id.toInt())
            Prefs.addSentCallKey(this, key)
        }
        dao.pruneOldest()
    }
}
