/*
 * Runs on a background thread and fills MediaCache's shared map under that map's lock before
 * marking the cache loaded. It then posts NotifyRunnable, which takes a snapshot of the map under
 * the same lock.
 */
package com.download.insta.save.model.repository

import com.download.insta.util.InstagramHelper

// Fills the in-memory cache from the database, then reports the cached medias on the main thread.
internal class LoadTask(private val cache: MediaCache, private val callback: MediaCallback) : Runnable {
    override fun run() {
        val medias = MediaCache.getDatabase(cache)?.mediaDao()!!.getAll()
        InstagramHelper.instance.logDebug("AsyncTask getMedias")
        synchronized(MediaCache.getCachedMedias(cache)) {
            if (medias != null) {
                for (media in medias) {
                    // Keyed by id, so a media added earlier is replaced by its stored copy and
                    // keeps its LinkedHashMap position.
                    MediaCache.getCachedMedias(cache)[media!!.id] = media
                }
            }
            cache.loaded = true
        }
        MediaCache.getMainHandler(cache)
            .post(NotifyRunnable(this))
    }

    class NotifyRunnable(private val loadTask: LoadTask) : Runnable {
        override fun run() {
            val medias = MediaCache.getCachedMedias(loadTask.cache)
            // Copies the values while holding the lock, so later changes to the cache don't alter
            // the delivered list.
            loadTask.callback.onMediasLoaded(synchronized(medias) { medias.values.toList() })
        }
    }
}
