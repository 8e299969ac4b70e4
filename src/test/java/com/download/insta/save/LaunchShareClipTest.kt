/*
 * Covers app launch, links shared from other apps, and clipboard watching. The launch test builds
 * MainActivity and checks its title, its two tabs and fragments, and the drawer. It also checks
 * the storage permission request, including both answers to the dialog shown after a denial. The
 * share test follows a link from ShareActivity into MainActivity and through a download, then a
 * copied link picked up on resume. ClipService is tested for which clipboard text posts
 * notification 1001. After every test, RatePrefs' notify flag is set back to true.
 */
package com.download.insta.save

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import app.rate.prefs.RatePrefs
import com.download.insta.ShareActivity
import com.download.insta.save.history.HistoryFragment
import com.download.insta.save.history.HomeFragment
import com.download.insta.save.model.repository.MediaCache
import com.download.insta.util.InstagramHelper
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 1 (launch), 5 (share into the app) and 10 (clipboard watch). */
@RunWith(RobolectricTestRunner::class)
class LaunchShareClipTest {
    /**
     * Read on each use, since Robolectric gives each test its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Puts notify back to true so that a test which turns it off leaves the default for the rest.
     */
    @After
    fun restoreNotify() = RatePrefs.putBoolean(app, "notify", true)

    @Test
    fun launchShowsTabsDrawerAndAsksStorage() {
        assertTrue(app is MyApplication)
        assertSame(app, MyApplication.getAppContext())
        // Evaluated for its side effects only; the value is discarded.
        Phone.site
        // Storage is reported as mounted before the activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(a.getString(R.string.app_name), a.supportActionBar!!.title)
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        // The tab titles must come in this order: download first, history second.
        assertEquals(listOf(a.getString(R.string.download), a.getString(R.string.history)), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue(a.findViewById<ViewPager>(R.id.viewcontainer).adapter is MainPagerAdapter)
        assertEquals(listOf(HomeFragment::class.java, HistoryFragment::class.java), a.supportFragmentManager.fragments.map { it.javaClass })
        // The toolbar's first ImageButton child is taken as the navigation button, and clicking it
        // opens the drawer.
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        val drawer = a.findViewById<DrawerLayout>(R.id.drawer_layout)
        // computeScroll is called inside the wait so the drawer's opening animation moves forward.
        Phone.settle(1000) { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        var asked = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in asked.requestedPermissions)
        // POSITIVE goes first because that answer asks again and keeps the activity open. NEGATIVE
        // finishes the activity, so it has to come last.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            // Each pass reports the current request as fully denied, which brings up the
            // explanation dialog.
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, a.isFinishing)
            // A positive answer issues a new permission request rather than leaving the old one as
            // the latest.
            if (button == DialogInterface.BUTTON_POSITIVE) assertNotSame(asked, shadowOf(a).lastRequestedPermission)
            asked = shadowOf(a).lastRequestedPermission
        }
    }

    @Test
    fun sharedLinkStartsMainAndLoadsThenClipboardOnResume() {
        Phone.prepare()
        // Both posts share one three-byte file, since only the flow is checked here.
        val jpg = File.createTempFile("j8post", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        Phone.site.addPost("J8Share1", "j8owner", "shared", jpg)
        Phone.site.addPost("J8Clip1", "j8owner", "copied", jpg)
        val link = "https://www.instagram.com/p/J8Share1/"
        // The shared text has words around the link; ShareActivity passes on only the link.
        val share = Robolectric.buildActivity(ShareActivity::class.java,
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this $link")).create().get()
        val intent = shadowOf(share).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The bare link reaches MainActivity in the url extra.
        assertEquals(link, intent.getStringExtra("url"))
        assertTrue(share.isFinishing)

        // MainActivity is built from the intent ShareActivity started, so the url extra is what
        // starts the load.
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val a = c.get()
        val edit = a.findViewById<EditText>(R.id.edittext)
        val done = a.getString(R.string.tip_download_complete2)
        // The completion toast must be the latest toast.
        Phone.settle(15000) { ShadowToast.getTextOfLatestToast() == done }
        assertEquals(link, edit.text.toString())
        assertEquals(done, ShadowToast.getTextOfLatestToast())

        val copied = "https://www.instagram.com/p/J8Clip1/"
        InstagramHelper.copyToClipboard(a, copied)
        // A pause followed by a resume makes MainActivity read the clipboard and put the copied
        // link into the text box.
        c.pause().resume()
        Phone.settle(2000) { edit.text.toString() == copied }
        assertEquals(copied, edit.text.toString())
        // A download left running would be cut off at the test's end, and FileDownloader with it.
        Phone.settle(15000) { "J8Clip1" in MediaCache.getInstance() }
    }

    @Test
    fun clipServiceNotifiesForInstagramLinksUnlessTurnedOff() {
        // The service is created before the copies below, so it sees each clipboard change.
        val service = Robolectric.buildService(ClipService::class.java).create()
        val manager = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        InstagramHelper.copyToClipboard(app, "just some words")
        // Text that is not an Instagram link posts no notification.
        assertNull(nm.getNotification(1001))
        InstagramHelper.copyToClipboard(app, "https://www.instagram.com/p/J8Note1/")
        val note = nm.getNotification(1001)
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component!!.className)
        // Cancelled so that the next null check cannot pass or fail because of the earlier
        // notification.
        manager.cancelAll()
        RatePrefs.putBoolean(app, "notify", false)
        // With notify off, even an Instagram link posts nothing; the bare instagram.com host
        // counts as Instagram too.
        InstagramHelper.copyToClipboard(app, "https://instagram.com/p/J8Note2/")
        assertNull(nm.getNotification(1001))
        RatePrefs.putBoolean(app, "notify", true)
        // Once destroyed, the service no longer posts for new clipboard text.
        service.destroy()
        InstagramHelper.copyToClipboard(app, "https://instagram.com/p/J8Note3/")
        assertNull(nm.getNotification(1001))
    }

    @Test
    fun normalizeUrlAndInstagramUrlRules() {
        // ShareActivity is created by its constructor alone; normalizeUrl is called without any
        // lifecycle.
        val share = ShareActivity()
        assertEquals("https://www.instagram.com/p/A/", share.normalizeUrl("https://www.instagram.com/p/A/"))
        assertEquals("https://instagram.com/p/A/", share.normalizeUrl("See https://instagram.com/p/A/"))
        // Text without a link gives an empty string.
        assertEquals("", share.normalizeUrl("no link here"))
        assertTrue(InstagramHelper.isInstagramUrl("https://www.instagram.com/p/A/"))
        assertTrue(InstagramHelper.isInstagramUrl("https://instagram.com/stories/u/"))
        // Only https links count, and the Instagram host must come first; a URL that merely
        // contains it is refused.
        assertFalse(InstagramHelper.isInstagramUrl("http://www.instagram.com/p/A/"))
        assertFalse(InstagramHelper.isInstagramUrl("https://example.com/https://www.instagram.com/"))
    }
}
