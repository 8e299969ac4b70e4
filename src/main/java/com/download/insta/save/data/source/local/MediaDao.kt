/*
 * Room data access for the medias table. It reads every row with the highest id first, replaces a
 * row whose key conflicts on insert, and deletes one row or all rows.
 */
package com.download.insta.save.data.source.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.download.insta.save.model.MediaItem

@Dao
interface MediaDao {
    /**
     * WHERE 1 is always true, so this returns every row sorted by id, highest first.
     */
    @Query("SELECT * FROM medias WHERE 1 ORDER BY id DESC")
    fun getAll(): List<MediaItem>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(medias: MediaItem)

    @Delete
    fun delete(medias: MediaItem)

    @Query("DELETE FROM medias")
    fun deleteAll()
}
