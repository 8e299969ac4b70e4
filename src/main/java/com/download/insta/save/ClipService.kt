/*
 * Shows a notification whenever an Instagram link is copied to the clipboard, for as long as this
 * service runs. onCreate registers one clipboard listener, and onDestroy removes that same
 * instance through the two stored fields. On each clipboard change, the listener checks the copied
 * text and the "notify" preference. It then replaces notification 1001 with a new one that opens
 * MainActivity when tapped.
 */
package com.download.insta.save

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.rate.prefs.RatePrefs
import com.download.insta.util.InstagramHelper

/**
 * Watches the clipboard for as long as the service lives. The listener is added once, from
 * onCreate, and removed in onDestroy.
 */
class ClipService : Service() {
    /**
     * Null until onCreate runs; kept so onDestroy unregisters from the same manager the listener
     * was added to.
     */
    private var clipboardManager: ClipboardManager? = null
        private set
    /**
     * Held in a field because removal needs the exact instance that was added.
     */
    private var clipListener: ClipboardManager.OnPrimaryClipChangedListener? = null

    /**
     * Shared by the builder and, on Android O and later, by the channel created just before each
     * notify, so the notification is never posted to a missing channel.
     */
    val channelId = "chall"

    private fun registerClipListener() {
        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager?.apply {
            clipListener = object : ClipboardManager.OnPrimaryClipChangedListener {
                override fun onPrimaryClipChanged() {
                    try {
                        val text = InstagramHelper.getClipboardText(applicationContext)
                        if (InstagramHelper.isInstagramUrl(text)) {
                            // An unset "notify" preference counts as true, so notifications stay
                            // on until it is stored as false.
                            if (!RatePrefs.getBoolean(applicationContext, "notify", true)) {
                                InstagramHelper.logDebug("禁止")
                                return
                            }
                            // Cancelling and then reposting under the fixed id 1001 means each
                            // newly copied link replaces the previous notification, so at most one
                            // of these is shown.
                            NotificationManagerCompat.from(applicationContext).cancel(1001)
                            val builder = NotificationCompat.Builder(applicationContext, channelId)
                            builder.setSmallIcon(R.drawable.ic_vibrato)
                            val drawable = InstagramHelper.drawableToBitmap(applicationContext, R.mipmap.vd_notice)
                            builder.setLargeIcon(drawable)

                            builder.setContentTitle(getString(R.string.notice))
                            builder.setContentText(getString(R.string.unable))
                            builder.setColor(Color.WHITE)
                            //设置较高的优先级 通知显示在通知栏
                            builder.setPriority(Notification.PRIORITY_MAX)
                            //设置点击后消失
                            builder.setAutoCancel(true)
                            val i = Intent(applicationContext, MainActivity::class.java)
                            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            val pi = PendingIntent.getActivity(applicationContext, 0, i, 0)
                            builder.setContentIntent(pi)
                            // From Android O on, the channel's importance governs how the
                            // notification appears, not the builder priority. Creating a channel
                            // with an existing id does not duplicate it, so running this on every
                            // clipboard change is harmless.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                val channel = NotificationChannel(channelId,
                                    getString(R.string.app_name),
                                    NotificationManager.IMPORTANCE_HIGH)
                                // 设置描述内容
                                channel.description = getString(R.string.unable)
                                val notificationMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                                notificationMgr.createNotificationChannel(channel)
                                notificationMgr.notify(1001, builder.build())
                            } else {
                                NotificationManagerCompat.from(applicationContext).notify(1001, builder.build())
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure while reading the clipboard or building the notification is
                        // printed and dropped, so the callback never throws back into the
                        // clipboard manager.
                        e.printStackTrace()
                    }
                }
            }
            // Runs only from onCreate, so the service holds a single listener during its lifetime.
            addPrimaryClipChangedListener(clipListener)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        TODO("not implemented")
    }

    override fun onCreate() {
        super.onCreate()
        registerClipListener()
    }

    override fun onDestroy() {
        clipboardManager?.removePrimaryClipChangedListener(clipListener)
        super.onDestroy()
    }
}
