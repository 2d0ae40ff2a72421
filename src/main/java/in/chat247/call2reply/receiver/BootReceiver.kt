/*
 * Boot-time receiver that, once the app is registered, re-arms the ten-second call log alarm and
 * schedules the sync worker.
 */
package `in`.chat247.call2reply.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.worker.CallSyncWorker

/**
 * Restarts the CallLogPoller and the CallSyncWorker after the device boots.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Unregistered devices get nothing scheduled, so polling stays off after boot.
        if (!Prefs.isRegistered(ctx)) return
        Log.i("C2R/Boot", "Boot — restarting pollers")
        CallLogPoller.schedule(ctx)
        CallSyncWorker.schedule(ctx)
    }
}
