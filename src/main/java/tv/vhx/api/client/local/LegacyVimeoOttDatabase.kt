package tv.vhx.api.client.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import tv.vhx.VHXApplication
import tv.vhx.api.client.local.legacy.DatabaseOpenHelper

/**
 * The app's database before Room, kept only to be migrated and deleted.
 */
object LegacyVimeoOttDatabase {
    const val NAME = "vimeo-ott.db"
    /**
     * A file with a lower version goes through onUpgrade when opened.
     */
    const val VERSION = 15

    /** Opens the legacy file, which brings an older one up to [VERSION]; close it after use. */
    fun create(context: Context): DatabaseOpenHelper =
        DatabaseOpenHelper(context.applicationContext, VHXApplication.preferences.databaseName ?: NAME, VERSION).apply {
            // Opening writable runs onCreate or onUpgrade now, so the missing tables exist before
            // anything reads them.
            openDatabase(SQLiteDatabase.OPEN_READWRITE)
        }
}
