/*
 * Room DAO for tvod_items rows linking tvods to items, looked up by either id; saving replaces
 * conflicting rows.
 */
package tv.vhx.api.client.local.tvod

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.tvod.TvodItem

@Dao
interface TvodItemDao {

    /**
     * Vararg accepts any number of rows in one call.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveItems(vararg tvodItem : TvodItem)

    @Query("select * from tvod_items where tvod_id = :tvodId")
    fun getForTvod(tvodId : Long): Single<List<TvodItem>>

    @Query("select * from tvod_items where item_id = :itemId")
    fun getForItem(itemId : Long): Single<List<TvodItem>>

    @Query("DELETE FROM tvod_items")
    fun deleteAll()
}
