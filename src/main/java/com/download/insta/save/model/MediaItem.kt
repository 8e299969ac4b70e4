package com.download.insta.save.model

import android.text.TextUtils
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "medias")
class MediaItem {

    var timestamp: Long = 0
    var likes: Int = 0
    @Ignore
    var statusNormal: Int = 0
        private set
    @PrimaryKey
    var id: String = ""
    var displayUrl: String? = ""
    var caption: String? = ""
    var thumbnail: String? = ""
    @Ignore
    private var urls: ArrayList<String> = ArrayList()
    var fileName: String = ""
    @Ignore
    val typePrivateProfile = 1
    @Ignore
    val typeReel = 2
    @Ignore
    val typePublicProfile = 3
    @Ignore
    val typeLoginPage = 4
    var username: String = ""
    @Ignore
    var statusChecked: Int = 1
        private set
    @Ignore
    var statusUnchecked = -1
        private set
    /**
     * Set once from statusNormal at construction, so it starts at 0 and does not follow later changes
     * to statusNormal.
     */
    @Ignore
    var status = statusNormal

    // Splits the comma-separated fileName into urls once and reuses the result afterwards.
    val urlList: ArrayList<String>
        get() {
            if (urls.size > 0) return urls
            var parts = fileName.split(",")
            for (str in parts) {
                // Empty pieces are dropped, so "a,,b," yields two urls.
                if (!TextUtils.isEmpty(str))
                    urls.add(str)
            }
            return urls
        }
}
