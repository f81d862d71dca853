/*
 * Room DAO for the tvods table: inserts replace any row with the same key, reads come back as
 * RxJava Single, Flowable or a paging DataSource factory, and writes are plain calls returning row
 * ids, counts or nothing.
 */
package tv.vhx.api.client.local.tvod

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable
import io.reactivex.Single
import tv.vhx.api.models.tvod.Tvod

@Dao
interface TvodDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(tvod: Tvod): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg tvods: Tvod): LongArray

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(tvod: Tvod): Int

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(vararg tvods: Tvod): Int

    @Delete
    fun delete(tvod: Tvod)

    @Query("SELECT * FROM tvods")
    fun getAllAsFlowable(): Flowable<List<Tvod>>

    @Query("SELECT * FROM tvods")
    fun getTvodsDataSource(): DataSource.Factory<Int, Tvod>

    @Query("SELECT * FROM tvods")
    fun getAll(): Single<List<Tvod>>

    /**
     * Picks purchases without guaranteed redemption whose non-null expiry lies before the
     * database's current timestamp.
     */
    @Query("SELECT * FROM tvods WHERE redemption_guaranteed = 0 AND expires_at IS NOT NULL AND expires_at < CURRENT_TIMESTAMP")
    fun getExpiredPurchases(): Single<List<Tvod>>

    /**
     * Deletes by id without a loaded entity; an id with no row deletes nothing.
     */
    @Query("DELETE FROM tvods WHERE id = :tvodId")
    fun delete(tvodId: Long)

    @Query("SELECT * FROM tvods WHERE id = :tvodId")
    fun get(tvodId: Long): Single<Tvod>

    @Query("SELECT count(id) FROM tvods")
    fun count(): Single<Int>

    @Query("DELETE FROM tvods")
    fun deleteAll()
}
