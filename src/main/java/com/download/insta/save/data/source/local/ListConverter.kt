package com.download.insta.save.data.source.local

import androidx.room.TypeConverter

/**
 * Stores a list of strings in one column, its entries joined by commas.
 */
class ListConverter {
    @TypeConverter
    fun fromList(list: List<String>?): String? = list?.joinToString(",")

    @TypeConverter
    fun toList(value: String?): List<String>? = value?.split(",")?.filter { it.isNotEmpty() }
}
