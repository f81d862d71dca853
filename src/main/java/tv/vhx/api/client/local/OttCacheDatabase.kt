/*
 * Room generates the implementation from the entity list and hands out one DAO per table through
 * the abstract getters; dates, thumbnails and string lists go through the listed converters.
 */
package tv.vhx.api.client.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import tv.vhx.api.client.local.tvod.TvodDao
import tv.vhx.api.client.local.tvod.TvodItemDao
import tv.vhx.api.models.StringListTypeConverter
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.tvod.TvodItem

/**
 * Data cached for the signed-in user: their TVOD purchases and the items of each.
 */
@Database(entities = [Tvod::class, TvodItem::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class, StringListTypeConverter::class)
abstract class OttCacheDatabase : RoomDatabase() {
    abstract fun tvodDao(): TvodDao

    abstract fun tvodItemDao(): TvodItemDao

    companion object {
        const val NAME = "ott-cache.db"

        /**
         * No migrations are added, so the schema is fixed at version 1. Each call builds a new
         * instance over the same file.
         */
        fun create(context: Context): OttCacheDatabase =
            Room.databaseBuilder(context.applicationContext, OttCacheDatabase::class.java, NAME).build()
    }
}
