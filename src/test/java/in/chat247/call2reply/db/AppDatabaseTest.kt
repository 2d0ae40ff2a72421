/*
 * Exercises the app database directly. One test fills each DAO and checks ordering, replacement
 * and pruning. The other writes a version 1 file by hand and opens it through AppDatabase.get, so
 * the upgrade to version 2 runs on real data.
 */
package `in`.chat247.call2reply.db

import android.database.sqlite.SQLiteDatabase
import `in`.chat247.call2reply.ServerTestBase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest : ServerTestBase() {

    @Test fun daosStoreReplaceAndPrune() = runBlocking {
        val db = AppDatabase.get(ctx)
        val calls = db.callLogDao()
        val first = calls.insert(CallLogEntity(mobile = "919876543210", eventType = "missed", duration = 0, callTimestamp = 1L, createdAt = 1L))
        calls.markSynced(first.toInt())
        repeat(201) { calls.insert(CallLogEntity(mobile = "91$it", eventType = "incoming", duration = it, callTimestamp = 2L, createdAt = 2L + it)) }
        // Only the first row is synced, and the assertion expects it last among the 202 rows that
        // getRecent returns.
        assertEquals(true, calls.getRecent(300).last().synced)
        calls.pruneOldest()
        // pruneOldest leaves 200 of the 202 rows, and the first, oldest row is among those
        // removed.
        assertEquals(200, calls.getRecent(300).size)
        assertEquals(false, calls.getRecent(300).any { it.id == first.toInt() })

        val msgs = db.messageDao()
        msgs.upsertAll(listOf(MessageEntity("m2", "i1", "c1", true, message = "later", timestamp = 20),
            MessageEntity("m1", "i1", "c1", false, message = "first", timestamp = 10),
            MessageEntity("m3", "i2", "c1", false, timestamp = 5)))
        msgs.upsertAll(listOf(MessageEntity("m1", "i1", "c1", false, message = "edited", timestamp = 10)))
        // Upserting m1 again replaces its text. getByChat keeps only instance i1's rows of chat
        // c1, so m3 is left out, and it orders the rest by timestamp, 10 then 20.
        assertEquals(listOf("edited", "later"), msgs.getByChat("c1", "i1").map { it.message })

        val convs = db.conversationDao()
        convs.upsertAll(listOf(ConversationEntity(instanceId = "i1", chatId = "c1", unreadCount = 2, updatedAt = 1)))
        convs.upsertAll(listOf(ConversationEntity(instanceId = "i1", chatId = "c1", unreadCount = 0, updatedAt = 2)))
        // A second row for the same instance and chat replaces the first, leaving one row with
        // unread 0.
        assertEquals(listOf(0), convs.getByInstance("i1").map { it.unreadCount })
    }

    @Test fun versionOneDatabaseMigratesToTwo() = runBlocking {
        // Writes a version 1 file under the database's name, holding only call_logs, before
        // AppDatabase opens it.
        val file = ctx.getDatabasePath("c2r_db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE call_logs (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, mobile TEXT NOT NULL, " +
                "eventType TEXT NOT NULL, duration INTEGER NOT NULL, callTimestamp INTEGER NOT NULL, " +
                "synced INTEGER NOT NULL, createdAt INTEGER NOT NULL)")
            it.execSQL("INSERT INTO call_logs VALUES (1, '919876543210', 'missed', 0, 5, 1, 5)")
            it.version = 1
        }
        val db = AppDatabase.get(ctx)
        // The old row survives the upgrade.
        assertEquals(listOf("919876543210"), db.callLogDao().getRecent().map { it.mobile })
        // The message table exists after the upgrade.
        db.messageDao().upsertAll(listOf(MessageEntity("m1", "i1", "c1", true)))
        assertEquals(1, db.messageDao().getByChat("c1", "i1").size)
    }
}
