/*
 * Stores the application context in a companion field that getAppContext returns, and starts the
 * rating launcher and the file downloader once, when the process starts.
 */
package com.download.insta.save

import android.content.Context
import androidx.multidex.MultiDexApplication
import app.rate.RateLauncher
import com.liulishuo.filedownloader.FileDownloader

class MyApplication : MultiDexApplication() {

	override fun onCreate() {
		super.onCreate()
		MyApplication.appContext = applicationContext

		RateLauncher.start(applicationContext)
		FileDownloader.setup(getApplicationContext())
	}

	companion object {

		private var appContext: Context? = null

		fun getAppContext(): Context? {
			return appContext
		}
	}
}
