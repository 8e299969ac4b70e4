/*
 * Receives medias from MediaCache, either synchronously or posted to the main thread.
 */
package com.download.insta.save.model.repository

import com.download.insta.save.model.MediaItem

interface MediaCallback {
    fun onMediasLoaded(medias: List<MediaItem>)
}
