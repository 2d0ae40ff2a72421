/*
 * Provides a call log for tests as an in-memory SQLite table registered under the platform CallLog
 * authority, so code reading CallLog.Calls through a ContentResolver gets rows back. install must
 * run first, in each test that needs it; add then inserts rows through the resolver exactly as
 * other code would read them. Only query and insert touch the table.
 */
package `in`.chat247.call2reply

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import org.robolectric.Robolectric

/** The phone's call log for tests (Robolectric has no CallLog provider): an in-memory table. */
class FakeCallLog : ContentProvider() {
    /**
     * Set in onCreate, which Robolectric calls when install registers the provider.
     */
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path gives an in-memory database, so the log starts empty for each provider and
        // is lost with it.
        db = SQLiteDatabase.create(null)
        // The column names match the values of the CallLog.Calls constants that add writes and
        // readers project, such as "number" and "date".
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER, duration INTEGER, date INTEGER)")
        return true
    }

    /**
     * The URI is ignored, so any call-log URI queries the whole table, filtered and sorted as the
     * caller asks.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("calls", projection, selection, args, null, null, sort)

    /**
     * The new row id is appended to the given URI; a failed insert returns -1 as that id.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("calls", null, values))
    override fun getType(uri: Uri): String? = null
    /**
     * Updates and deletes change nothing and report 0 rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        fun install() { Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY) }

        /** Adds a finished call to the log, as the phone does. */
        fun add(ctx: Context, number: String, type: Int, duration: Int, date: Long = System.currentTimeMillis()) {
            ctx.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.TYPE, type)
                put(CallLog.Calls.DURATION, duration); put(CallLog.Calls.DATE, date)
            })
        }
    }
}
