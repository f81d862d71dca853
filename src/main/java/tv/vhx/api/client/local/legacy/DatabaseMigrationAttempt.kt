/*
 * Migrates offline content out of a legacy database, trying up to retries times. A try opens the
 * old database, hands it to owner.migrateOfflineContent inside use, which closes the helper, then
 * deletes the database file, clears its stored name and sets finished. An IOException or
 * SQLiteException ends all tries; any other exception is logged and reported, and the next try
 * begins at once.
 */
package tv.vhx.api.client.local.legacy

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.Looper
import java.io.IOException
import kotlin.jvm.internal.Ref
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.local.LegacyVimeoOttDatabase
import tv.vhx.extension.debugLog

internal class DatabaseMigrationAttempt(private val retries: Int,
                                        private val context: Context,
                                        private val dbName: String,
                                        private val finished: Ref.BooleanRef,
                                        private val owner: LegacyDatabaseMigration,
                                        private val callback: ((allDone: Boolean) -> Unit)
) : () -> Unit {

    /**
     * Every try, including one that returns, posts callback from its finally block; the posted
     * code reads finished when it runs on the main thread, so it reports true once a try has
     * succeeded. With retries of zero or less nothing runs and callback is never called.
     */
    override fun invoke() {
        for (count in 0 until retries){
            try {
                val helper = DatabaseOpenHelper(context.applicationContext, dbName, LegacyVimeoOttDatabase.VERSION)
                helper.openDatabase(SQLiteDatabase.OPEN_READWRITE)
                val db = helper.db
                helper.use { owner.migrateOfflineContent(db) }
                context.applicationContext.deleteDatabase(dbName)
                VHXApplication.preferences.databaseName = null
                finished.element = true
                owner.debugLog("[MIGRATION] - DELETED: Old VimeoOttDatabase DataBase")
                return
            }
            catch (ex: IOException) {
                owner.debugLog("[MIGRATION] - ERROR MIGRATING DATABASE", ex)
                return
            }
            catch (ex: SQLiteException) {
                owner.debugLog("[MIGRATION] - ERROR MIGRATING DATABASE", ex)
                return
            }
            catch (ex: Exception) {
                owner.debugLog("[MIGRATION] - ERROR MIGRATING DATABASE", ex)
                AnalyticsClient.logException(ex)
            }
            finally {
                // Every attempt reports its result on the main thread
                Handler(Looper.getMainLooper()).post {
                    callback(finished.element) }
            }
        }
    }
}
