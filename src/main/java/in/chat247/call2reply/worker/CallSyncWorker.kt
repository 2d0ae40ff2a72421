/*
 * Runs a unique periodic WorkManager job that reads recent call-log rows and classifies each one
 * as missed, incoming, rejected or outgoing. It passes every classified row to CallMonitorService.
 * schedule enqueues the job under one shared name, and isScheduled checks that name for an
 * enqueued or running instance. Each run uses Prefs for the registration check, the outgoing-call
 * setting and the last poll timestamp, which it advances only when the query does not throw. A
 * successful run re-arms CallLogPoller; a failed run asks WorkManager to retry.
 */
package `in`.chat247.call2reply.worker

import android.content.Context
import android.provider.CallLog
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.receiver.CallLogPoller
import `in`.chat247.call2reply.service.CallMonitorService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Both schedule and isScheduled key on this name, so they always refer to the same job.
 */
private const val UNIQUE_WORK_NAME = "call_sync"

/**
 * Periodic WorkManager job (every 15 min).
 * Forwards any calls logged since the last poll, then reschedules
 * the CallLogPoller.
 */
class CallSyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object {
        private const val TAG = "C2R/SyncWorker"

        fun schedule(ctx: Context) {
            // KEEP leaves an existing job in place, so calling this repeatedly does not restart
            // the 15-minute period.
            val request = PeriodicWorkRequestBuilder<CallSyncWorker>(15, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        /**
         * The future's get() blocks, so the lookup runs on the IO dispatcher. Any exception is
         * logged and reported as not scheduled.
         */
        suspend fun isScheduled(ctx: Context): Boolean = withContext(Dispatchers.IO) {
            try {
                WorkManager.getInstance(ctx)
                    .getWorkInfosForUniqueWork(UNIQUE_WORK_NAME)
                    .get()
                    .any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }
            } catch (e: Exception) {
                Log.e(TAG, "isScheduled: ${e.message}")
                false
            }
        }
    }

    override suspend fun doWork(): Result {
        // Unregistered devices finish successfully without reading the call log or re-arming the
        // poller.
        if (!Prefs.isRegistered(applicationContext)) return Result.success()

        // Look back from the last poll, but never more than 20 minutes
        val since = maxOf(Prefs.getLastPollTime(applicationContext) - 5_000L, System.currentTimeMillis() - 20 * 60_000L)
        try {
            applicationContext.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DURATION,
                    CallLog.Calls.DATE
                ),
                "${CallLog.Calls.DATE} > ?",
                arrayOf(since.toString()),
                "${CallLog.Calls.DATE} DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val number   = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)) ?: continue
                    val callType = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE))
                    val duration = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION))
                    val callDate = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE))
                    val eventType = when (callType) {
                        // An incoming call lasting at most one second is reported as missed.
                        CallLog.Calls.INCOMING_TYPE -> if (duration <= 1) "missed" else "incoming"
                        CallLog.Calls.MISSED_TYPE   -> "missed"
                        CallLog.Calls.REJECTED_TYPE -> "rejected"
                        CallLog.Calls.OUTGOING_TYPE -> {
                            // This continue skips the whole row, so no event is sent for outgoing
                            // calls unless that setting is on.
                            if (!Prefs.isSendOutgoing(applicationContext)) continue
                            "outgoing"
                        }
                        else -> continue
                    }
                    // One start call is made per row, newest call first, because of the DESC sort
                    // order.
                    CallMonitorService.start(applicationContext, number, eventType, duration, callDate)
                }
            }
            // This is reached only after every row is handled, or when the query returns null.
            Prefs.setLastPollTime(applicationContext, System.currentTimeMillis())
        } catch (e: Exception) {
            Log.e(TAG, "doWork failed: ${e.message}")
            // The poll time stays unchanged, so the retried run scans the same window again.
            return Result.retry()
        }
        // Re-arm the poller
        CallLogPoller.schedule(applicationContext)
        return Result.success()
    }
}
