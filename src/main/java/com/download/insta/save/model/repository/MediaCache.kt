package com.download.insta.save.model.repository

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.room.Room
import com.download.insta.save.MyApplication
import com.download.insta.save.data.source.local.MediasDataBase
import com.download.insta.save.model.MediaItem
import com.download.insta.save.model.MediaWebservice
import com.download.insta.util.InstagramHelper
import retrofit2.Retrofit

/**
 * Single eagerly built instance; the private constructor stops other copies.
 */
class MediaCache private constructor() {

    /**
     * Insertion order is kept, so medias come back in the order they were added or loaded. The
     * main thread and background tasks both use it, always while holding its lock.
     */
    private val cachedMedias: LinkedHashMap<String, MediaItem> = LinkedHashMap()
    /**
     * Set once LoadTask has read the database, so medias added before that don't hide the stored
     * ones.
     */
    @Volatile
    internal var loaded = false
    val progressLive = MutableLiveData<Boolean>()
    val loginState = MutableLiveData<Boolean>()
    val emptyLive = MutableLiveData<Boolean>()
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val database: MediasDataBase
    private val retrofit: Retrofit

    val webservice: MediaWebservice

    init {
        // Throws if the application context is not yet available, so the first getInstance call
        // must come after it is set.
        val appContext: Context = (MyApplication.getAppContext() ?: throw NullPointerException())
        database = Room.databaseBuilder(appContext, MediasDataBase::class.java, "insta_database").build()
        val builderDefault = Retrofit.Builder()
        // The site's address can be pointed elsewhere with the "instagram.base.url" setting.
        builderDefault.baseUrl(System.getProperty("instagram.base.url", "https://www.instagram.com/"))
        retrofit = builderDefault.build()
        webservice = retrofit.create(MediaWebservice::class.java)
    }

    companion object {
        private val instance = MediaCache()

        fun getInstance(): MediaCache = instance

        fun getMainHandler(cache :MediaCache) = cache.mainHandler
        fun getCachedMedias(cache :MediaCache) = cache.cachedMedias
        fun getDatabase(cache :MediaCache) = cache.database
    }

    /**
     * The cache changes at once; the database insert happens later on a background thread.
     */
    fun addMedia(media: MediaItem) {
        synchronized(cachedMedias) { cachedMedias[media.id] = media }
        progressLive.setValue(true)
        AsyncTask.execute {
            database.let {
                it?.mediaDao()?.insert(media)
            }

        }
    }


    fun clearAll() {
        AsyncTask.execute {
            database.let {
                it?.mediaDao()?.deleteAll()
            }
            // Cleared only after the database delete, both on the worker thread.
            synchronized(cachedMedias) { cachedMedias.clear() }
            // Posted so both values are set on the main thread.
            mainHandler.post { progressLive.setValue(true) }
            mainHandler.post { emptyLive.setValue(true) }
            InstagramHelper.instance.clearDownloadFolder()
        }
    }

    /**
     * Unknown ids are ignored without touching the database, files or observers, and so is an id
     * that an earlier call removes before this call's task runs.
     */
    fun removeMedia(id: String) {
        if (contains(id)) {
            AsyncTask.execute {
                val item = synchronized(cachedMedias) { cachedMedias.remove(id) } ?: return@execute
                database?.let {
                    it.mediaDao()?.let { dao ->
                        dao.delete(item)
                    }
                }
                InstagramHelper.instance.deleteFiles(item.urlList)
                mainHandler.post { progressLive.setValue(true) }
                mainHandler.post { emptyLive.setValue(true) }
            }
        }
    }

    fun removeMedias(array: ArrayList<String>) {
        // Observers are notified only if at least one id was found; an empty or all-unknown list
        // posts nothing.
        var flag = false
        AsyncTask.execute {
            for (i in array.indices) {
                val item = synchronized(cachedMedias) { cachedMedias.remove(array[i]) }
                if (item != null) {
                    flag = true
                    database?.let {
                        it.mediaDao()?.let { dao ->
                            dao.delete(item)
                        }
                    }
                    InstagramHelper.instance.deleteFiles(item.urlList)

                }
            }
            if (flag) {
                mainHandler.post { progressLive.setValue(true) }
                mainHandler.post { emptyLive.setValue(true) }
            }
        }
    }

    operator fun get(id: String): MediaItem? {
        return synchronized(cachedMedias) { cachedMedias[id] }
    }
    /**
     * A filled cache that has been loaded answers synchronously; an empty one, or one that only
     * holds medias added before the first load, triggers a database load on a background thread.
     */
    fun loadMedias(callback: MediaCallback) {
        if (loaded && synchronized(cachedMedias) { cachedMedias.isNotEmpty() }) {
            InstagramHelper.instance.logDebug("no null")
            callback.onMediasLoaded(synchronized(cachedMedias) { cachedMedias.values.toList() })
        } else {
            AsyncTask.execute(LoadTask(this, callback))
        }
    }

    /**
     * Allows "id in cache" checks by media id.
     */
    operator fun contains(id: String) = synchronized(cachedMedias) { cachedMedias.containsKey(id) }
}
