/*
 * Upgrades schema version 1 to 2 by adding the conversations and messages tables and their
 * indexes, leaving call_logs untouched.
 */
package `in`.chat247.call2reply.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Columns and nullability mirror ConversationEntity, and IF NOT EXISTS keeps a repeated
        // run from failing.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS conversations (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                instanceId TEXT NOT NULL,
                chatId TEXT NOT NULL,
                name TEXT,
                avatar TEXT,
                lastMessage TEXT,
                lastMessageType TEXT NOT NULL DEFAULT 'text',
                lastMessageTime INTEGER NOT NULL DEFAULT 0,
                unreadCount INTEGER NOT NULL DEFAULT 0,
                updatedAt INTEGER NOT NULL DEFAULT 0
            )""")
        // The name follows Room's index_table_columns pattern, so the post-migration schema check
        // finds the index that ConversationEntity declares.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_conversations_chatId_instanceId ON conversations (chatId, instanceId)")
        // fromMe is stored as 0 or 1, and msgId is the text primary key that MessageDao's REPLACE
        // inserts collide on.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS messages (
                msgId TEXT PRIMARY KEY NOT NULL,
                instanceId TEXT NOT NULL,
                chatId TEXT NOT NULL,
                fromMe INTEGER NOT NULL DEFAULT 0,
                type TEXT NOT NULL DEFAULT 'text',
                message TEXT,
                mediaUrl TEXT,
                caption TEXT,
                timestamp INTEGER NOT NULL DEFAULT 0,
                status INTEGER NOT NULL DEFAULT 1
            )""")
        // This index is not unique and matches the chatId and instanceId filter in MessageDao.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_messages_chatId_instanceId ON messages (chatId, instanceId)")
    }
}
