/*
 * Defines the Room database over call logs, conversations and messages, and hands out one shared
 * instance per process. Callers reach each table only through the DAO getters.
 */
package `in`.chat247.call2reply.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [CallLogEntity::class, ConversationEntity::class, MessageEntity::class],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun callLogDao(): CallLogDao
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * The volatile read skips the lock once the database is built. The second null check
         * inside the lock stops two threads from building it twice.
         */
        fun get(ctx: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                ctx.applicationContext,
                AppDatabase::class.java,
                "c2r_db"
            )
                .addMigrations(MIGRATION_1_2)
                .build().also { instance = it }
        }
    }
}
