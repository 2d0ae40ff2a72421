/*
 * Checks each path by which an ended call reaches the server: the call-log poller fired through
 * its alarm, the phone-state broadcasts, CallSyncWorker and the boot broadcast. Robolectric only
 * records started services, so runStartedServices runs CallMonitorService for each recorded
 * intent. The tests then wait on the server's events and the local call log. FakeCallLog supplies
 * the calls. Further tests cover the case without a device token, a call posted only once, and a
 * failed post.
 */
package `in`.chat247.call2reply.receiver

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.provider.CallLog
import android.telephony.TelephonyManager
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import `in`.chat247.call2reply.FakeCallLog
import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.ServerTestBase
import `in`.chat247.call2reply.db.AppDatabase
import `in`.chat247.call2reply.service.CallMonitorService
import `in`.chat247.call2reply.waitFor
import `in`.chat247.call2reply.worker.CallSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A call that ends reaches the server once: receivers, poller, worker and CallMonitorService. */
@RunWith(RobolectricTestRunner::class)
class CallSyncTest : ServerTestBase() {
    private val app get() = ctx as Application

    @Before fun callLog() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        FakeCallLog.install()
    }

    private fun logCall(number: String, type: Int, duration: Int) = FakeCallLog.add(ctx, number, type, duration)

    /** The host's part: runs each service the app started; returns how many. */
    private fun runStartedServices(): Int {
        // Runs pending main-looper work first, so that broadcasts and alarms have made their
        // service starts.
        ShadowLooper.idleMainLooper()
        var n = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return n
            // Each recorded intent gets its own service instance, with start ids 1, 2 and so on;
            // the loop ends when no intent is left.
            Robolectric.buildService(CallMonitorService::class.java, intent).create().startCommand(0, ++n)
        }
    }

    private fun events() = server.withState { account().events.toList() }

    /** Fires the poller's alarm, as AlarmManager would. */
    private fun poll() {
        // Sends the PendingIntent of the next scheduled alarm directly, then lets the main looper
        // run what it triggers.
        shadowOf(ctx.getSystemService(AlarmManager::class.java)!!).nextScheduledAlarm!!.operation!!.send()
        ShadowLooper.idleMainLooper()
    }

    @Test fun polledCallIsSentOnceAndMarkedSynced() {
        signIn()
        CallLogPoller.schedule(ctx)
        poll() // the first poll only records where the log stands
        // The spaced +91 number is expected on the server as 919876543210.
        logCall("+91 98765 43210", CallLog.Calls.INCOMING_TYPE, 42)
        poll()
        assertEquals(1, runStartedServices())
        // Waits both for the server's event and for the local row to be marked synced.
        waitFor { events().size == 1 && runBlocking { AppDatabase.get(ctx).callLogDao().getRecent() }.single().synced }
        assertEquals(listOf(Triple("919876543210", "incoming", 42)), events().map { Triple(it.mobile, it.eventType, it.duration) })

        poll()
        // A poll with no new call starts no service.
        assertEquals(0, runStartedServices())
        runBlocking { TestListenableWorkerBuilder<CallSyncWorker>(ctx).build().doWork() }
        assertEquals(1, runStartedServices())
        Thread.sleep(500)
        // The worker starts the service again, yet after a pause the server still holds one event,
        // so nothing is posted a second time.
        assertEquals(1, events().size)
    }

    @Test fun ringThenIdleLooksUpTheEndedCall() {
        signIn()
        // RINGING followed by IDLE makes the app look up the call that ended in the log, which is
        // added between the two broadcasts.
        ctx.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING))
        ShadowLooper.idleMainLooper()
        logCall("9876500000", CallLog.Calls.MISSED_TYPE, 0)
        ctx.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE))
        assertEquals(1, runStartedServices())
        waitFor { events().size == 1 }
        assertEquals("919876500000" to "missed", events().single().let { it.mobile to it.eventType })
    }

    @Test fun outgoingCallDroppedWhenSendOutgoingIsOff() {
        signIn()
        Prefs.setSendOutgoing(ctx, false)
        CallLogPoller.schedule(ctx)
        poll()
        logCall("9876511111", CallLog.Calls.OUTGOING_TYPE, 60)
        poll()
        // With outgoing sending off, an outgoing call in the log starts no service.
        assertEquals(0, runStartedServices())
    }

    @Test fun bootRearmsBothPollersOnlyWithADeviceToken() {
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertFalse(CallLogPoller.isScheduled(ctx))
        // Before sign-in, a boot arms neither the alarm poller nor the call_sync unique work.
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("call_sync").get().isEmpty())

        signIn()
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertTrue(CallLogPoller.isScheduled(ctx))
        // After sign-in, a boot arms both, and call_sync holds exactly one work entry.
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("call_sync").get().size)
    }

    @Test fun withoutDeviceTokenNothingIsSentOrRearmed() {
        // A last seen id of 0 makes the logged call count as new, so only the missing device token
        // keeps it from being sent.
        Prefs.setLastSeenCallId(ctx, 0)
        logCall("9876522222", CallLog.Calls.MISSED_TYPE, 0)
        CallLogPoller.schedule(ctx)
        poll()
        assertEquals(0, runStartedServices())
        // Without a token, the poll also arms no next alarm.
        assertNull(shadowOf(ctx.getSystemService(AlarmManager::class.java)!!).nextScheduledAlarm)
    }

    @Test fun failedPostLeavesRowUnsyncedAndKeyUnremembered() {
        signIn()
        server.stop()
        // Starts the service directly with a fixed timestamp, so the sent key, number|timestamp,
        // is known.
        CallMonitorService.start(ctx, "9876533333", "missed", 0, 1234L)
        assertEquals(1, runStartedServices())
        val dao = AppDatabase.get(ctx).callLogDao()
        waitFor { runBlocking { dao.getRecent() }.isNotEmpty() }
        // Gives the failed post time to finish before the row is checked.
        Thread.sleep(300)
        assertFalse(runBlocking { dao.getRecent() }.single().synced)
        // The key is remembered only after a successful post, so this call is not recorded as
        // sent.
        assertFalse(Prefs.hasSentCallKey(ctx, "9876533333|1234"))
    }
}
