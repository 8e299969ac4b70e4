/*
 * Room database for the medias table at schema version 1. ListConverter stores MediaItem's list
 * fields, and mediaDao gives access to the table.
 */
package com.download.insta.save.data.source.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.download.insta.save.model.MediaItem

@Database(entities = arrayOf(MediaItem::class), version = 1,exportSchema = false)
@TypeConverters(ListConverter::class)
abstract class MediasDataBase : RoomDatabase() {
    abstract fun mediaDao(): MediaDao
}
