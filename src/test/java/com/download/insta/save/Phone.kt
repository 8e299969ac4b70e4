package com.download.insta.save

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.os.IBinder
import android.os.Looper
import androidx.core.content.FileProvider
import com.download.insta.save.model.repository.MediaCache
import com.liulishuo.filedownloader.services.FileDownloadService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import retrofit2.Retrofit
import stubs.instagram.InstagramSite
import java.time.Duration

/**
 * Plays the phone's part for the tests and the start: the Instagram stand-in that the app's base-URL
 * setting points at, mounted and granted storage, FileDownloader's service bound, and the main
 * looper run while the work goes on.
 */
object Phone {
    val site: InstagramSite by lazy {
        InstagramSite(0).also { System.setProperty("instagram.base.url", it.baseUrl()) }
    }
    private var binder: IBinder? = null

    init {
        // Retrofit answers on the main thread only where it sees Android's VM, as on a phone.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Retrofit.Builder()
        System.setProperty("java.vm.name", vm)
    }

    fun prepare() {
        site
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Each test gets its own storage folder, while FileProvider keeps the roots it read first.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000)
        val service = FileDownloadService.SeparateProcessService::class.java
        if (binder == null) binder = Robolectric.buildService(service).create().get().onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, service), binder)
    }

    /** Empties the saved history, which the app's cache keeps across tests in one JVM. */
    fun clearHistory() {
        val cache = MediaCache.getInstance()
        Thread { MediaCache.getDatabase(cache).mediaDao().deleteAll() }.apply { start(); join() }
        MediaCache.getCachedMedias(cache).clear()
        cacheLoaded(true)
    }

    /** Whether the app's cache counts as having read Room, as it has once the app has run a while. */
    fun cacheLoaded(loaded: Boolean) = MediaCache::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(MediaCache.getInstance(), loaded)

    /** The ids of the posts saved in Room, read off the main thread as the app reads them. */
    fun savedIds(): List<String> {
        var ids = listOf<String>()
        Thread { ids = MediaCache.getDatabase(MediaCache.getInstance()).mediaDao().getAll()!!.map { it.id } }.apply { start(); join() }
        return ids
    }

    /** Runs the main looper until [done] holds or [millis] have passed. */
    fun settle(millis: Long = 2000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        } while (!done() && System.currentTimeMillis() < end)
    }
}
