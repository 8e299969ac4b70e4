package com.download.insta.save.model

import android.text.TextUtils

class MediaItem {

    var timestamp: Long = 0
    var likes: Int = 0
    var index: Int = 0
        private set
    var id: String = ""
    var displayUrl: String? = ""
    var caption: String? = ""
    var thumbnail: String? = ""
    private var urls: ArrayList<String> = ArrayList()
    var fileName: String = ""
    val typeImage = 1
    val typeReel = 2
    val typeCarousel = 3
    val typeVideo = 4
    var username: String = ""
    var slideCount: Int = 1
        private set
    var selectedIndex = -1
        private set
    /**
     * Set once from index at construction, so it starts at 0 and does not follow later changes to
     * index.
     */
    var status = index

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
