/*
 * Drives MainActivity end to end under Robolectric: links are typed or pasted on the home screen.
 * Results are checked through MediaCache entries, the files under InstagramHelper.getDownloadDir,
 * the toasts and the views. Phone.settle is given a time and, in most calls, a condition to wait
 * for. Posts and stories are registered on Phone.site with files from a temporary folder, and
 * saved files are compared byte for byte with those sources. Before each test, history and the
 * stored cookie are cleared and a fresh MainActivity is built, so no entry or login carries over
 * from another test.
 */
package com.download.insta.save

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import com.download.insta.save.model.repository.MediaCache
import com.download.insta.util.InstagramHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 2, 3 and 4: download a post, download a story, log in; through MainActivity and HomeFragment. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    /**
     * JUnit creates this folder for each test and deletes it afterwards, so media files never pass
     * from one test to the next.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var main: MainActivity
    /**
     * This is a getter, so each use reads MediaCache.getInstance() again instead of keeping one
     * instance from construction.
     */
    private val cache get() = MediaCache.getInstance()

    @Before
    fun start() {
        // The resets run before the activity is built, so MainActivity starts with empty history
        // and no cookie.
        Phone.prepare()
        Phone.clearHistory()
        InstagramHelper.clearCookie()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Phone.settle(200)
    }

    /**
     * Each file holds 300,000 bytes, where byte i is (i * 7 + name length) cut to a byte. For
     * "a.jpg" (5 chars) that gives 5, 12, 19 and so on. Names of different lengths give different
     * content, but names of equal length give identical files.
     */
    private fun media(vararg names: String) = names.map { n -> tmp.newFile(n).apply { writeBytes(ByteArray(300_000) { (it * 7 + n.length).toByte() }) } }.toTypedArray()
    /**
     * Puts the link in the text box and presses download; this is the typed path, as opposed to
     * paste.
     */
    private fun type(link: String) = main.findViewById<EditText>(R.id.edittext).setText(link).also { main.findViewById<View>(R.id.download).performClick() }
    /**
     * Goes through the system clipboard, so the paste button's own clipboard read is exercised.
     */
    private fun paste(link: String) {
        (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", link))
        main.findViewById<View>(R.id.paste).performClick()
    }
    /**
     * ShadowToast.showedToast matches any toast shown so far in the test, not only the latest one.
     */
    private fun toasted(id: Int) = ShadowToast.showedToast(main.getString(id))
    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    /**
     * Where a media URL is expected to land: the download directory plus the name that
     * InstagramHelper.fileNameForUrl gives for that URL.
     */
    private fun saved(url: String) = File(InstagramHelper.getDownloadDir(), InstagramHelper.fileNameForUrl(url))
    private fun rows() = Phone.savedIds()

    @Test
    fun downloadPost() {
        val files = media("a.jpg")
        Phone.site.addPost("J6One", "ann", "Lake #sun", *files)
        // Plain text is refused with the paste-a-legal-link tip.
        type("hello")
        assertTrue(toasted(R.string.tip_paste_legal_url))
        paste("https://www.instagram.com/p/J6One/")
        // The row condition makes the wait cover the history insert as well as the completion
        // toast.
        Phone.settle(15000) { toasted(R.string.tip_download_complete2) && rows().isNotEmpty() }
        assertArrayEquals(files[0].readBytes(), saved(cache["J6One"]!!.urlList[0]).readBytes())
        // Exactly one row is saved, and its id is the shortcode, not the full link.
        assertEquals(listOf("J6One"), rows())
        assertEquals("ann", text(R.id.profile_text))
        assertEquals("Lake #sun", text(R.id.content))
        // The tab badge is visible once the download has completed.
        assertTrue(main.tabBadge!!.isVisible)
        // A second submission of the same link is answered from the local copy and reported with
        // restored_from_local.
        type("https://www.instagram.com/p/J6One/")
        assertTrue(toasted(R.string.restored_from_local))
    }

    @Test
    fun busyLinkWaitsAndSidecarKeepsOrder() {
        val side = media("s1.jpg", "s2.mp4", "s3.jpg")
        Phone.site.addPost("J6Side", "bob", "", *side)
        Phone.site.addPost("J6Next", "cid", "next", *media("n.jpg"))
        type("https://www.instagram.com/p/J6Side/")
        // The second link arrives while the first is still running, so it is queued and reported
        // with pending_download.
        type("https://www.instagram.com/p/J6Next/")
        assertTrue(toasted(R.string.pending_download))
        // J6Side is read right after this wait, so the test relies on the queued link finishing
        // after the first one.
        Phone.settle(20000) { "J6Next" in cache }
        val urls = cache["J6Side"]!!.urlList
        assertEquals(side.map { Phone.site.baseUrl() + "media/J6Side/" + it.name }, urls)
        // All three names are six characters long, so their bytes are identical and cannot prove
        // the order; the URL list above proves it.
        urls.forEachIndexed { i, u -> assertArrayEquals(side[i].readBytes(), saved(u).readBytes()) }
        // The content view shows the caption of the post loaded last.
        assertEquals("next", text(R.id.content))
    }

    @Test
    fun linkWaitingBehindFailedFetchOrFailedDownloadRuns() {
        val broken = media("gone.jpg")
        Phone.site.addPost("J6Broken", "gil", "", *broken)
        Phone.site.addPost("J6Wait1", "hal", "", *media("w1.jpg"))
        Phone.site.addPost("J6Wait2", "ida", "", *media("w2.jpg"))
        // J6Missing was never registered, so its fetch fails; J6Wait1, queued behind it, must
        // still run.
        type("https://www.instagram.com/p/J6Missing/")
        type("https://www.instagram.com/p/J6Wait1/")
        Phone.settle(15000) { "J6Wait1" in cache }
        assertTrue("J6Wait1" in cache)
        // The post stays registered but its media file is gone, so the failure happens in the
        // download rather than in the lookup.
        broken[0].delete()
        type("https://www.instagram.com/p/J6Broken/")
        type("https://www.instagram.com/p/J6Wait2/")
        Phone.settle(15000) { "J6Wait2" in cache }
        // A failed download leaves no cache entry, while both waiting links are cached.
        assertEquals(listOf(true, true, false), listOf("J6Wait1", "J6Wait2", "J6Broken").map { it in cache })
    }

    @Test
    fun downloadStory() {
        val files = media("901.jpg")
        // Stories are keyed in the cache by the link's path without the trailing slash, e.g.
        // stories/j6story/901.
        Phone.site.addStory("j6story", "777", *files)
        // A session cookie is set up front, so the story loads without the login dialog.
        InstagramHelper.setCookie("sessionid=1; ds_user_id=2")
        type("https://www.instagram.com/stories/j6story/901/")
        Phone.settle(15000) { "stories/j6story/901" in cache }
        assertArrayEquals(files[0].readBytes(), saved(cache["stories/j6story/901"]!!.urlList[0]).readBytes())
        assertTrue(toasted(R.string.tip_download_complete2))
    }

    @Test
    fun logInThenRetry() {
        Phone.site.addStory("j6login", "778", *media("902.mp4"))
        paste("https://www.instagram.com/stories/j6login/902/")
        // Without a cookie, the story fetch ends in the login dialog; the wait is for its login
        // button to exist.
        Phone.settle(10000) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.login_btn) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.text_tip_login2), dialog.findViewById<TextView>(R.id.title_tv).text.toString())
        dialog.findViewById<View>(R.id.login_btn).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, started.intent.component!!.className)
        // Only the low 16 bits of the request code are compared with 123.
        assertEquals(123, started.requestCode and 0xffff)
        val login = Robolectric.buildActivity(LoginActivity::class.java, started.intent).setup().get()
        val url = "https://www.instagram.com/"
        // LoginActivity is driven by hand. The cookies go into CookieManager, and onPageFinished
        // is called on the webview's client, as a finished page load would do.
        CookieManager.getInstance().setCookie(url, "sessionid=1")
        CookieManager.getInstance().setCookie(url, "ds_user_id=2")
        shadowOf(login.webview).webViewClient.onPageFinished(login.webview, url)
        // LoginActivity returns RESULT_OK, finishes, and has copied the session into
        // InstagramHelper's cookie.
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(login.isFinishing)
        assertTrue(InstagramHelper.getCookie()!!.contains("sessionid=1"))
        // Delivering the result to MainActivity is what retries the pasted link.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        Phone.settle(15000) { "stories/j6login/902" in cache }
        assertTrue(saved(cache["stories/j6login/902"]!!.urlList[0]).exists())
    }

    @Test
    fun typedLinkIsRetriedAfterLogIn() {
        Phone.site.addStory("j6typed", "780", *media("903.jpg"))
        type("https://www.instagram.com/stories/j6typed/903/")
        Phone.settle(10000) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.login_btn) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.login_btn).performClick()
        // Here the cookie is stored directly instead of going through LoginActivity. What is
        // checked is that a typed link, like a pasted one, is retried once RESULT_OK arrives.
        InstagramHelper.setCookie("sessionid=1; ds_user_id=2")
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        Phone.settle(15000) { "stories/j6typed/903" in cache }
        assertTrue("stories/j6typed/903" in cache)
    }
}
