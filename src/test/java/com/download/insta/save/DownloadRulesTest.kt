/*
 * Checks the rules the downloads rest on. The first covers how InstagramHelper.parseMediaFromHtml
 * reads the embedded page data into a MediaItem, and how links reduce to a path and a shortcode.
 * It also covers what the private DownloadViewModel.computeProgress returns, and which message
 * each failure gives when a link is submitted to MainActivity. The HTML is built from small JSON
 * strings by parse, post and node, so each case spells out only the fields it needs.
 */
package com.download.insta.save

import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.download.insta.save.history.DownloadViewModel
import com.download.insta.save.model.MediaItem
import com.download.insta.util.InstagramHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The rules jobs 2-4 rest on: page kinds, links, overall progress, the state machine's error codes. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    /**
     * Wraps the entry_data object in the window._sharedData script that the parser reads.
     */
    private fun parse(entry: String) = InstagramHelper.parseMediaFromHtml("<script>window._sharedData = {\"entry_data\":{$entry},\"hostname\":\"h\"};</script>")
    /**
     * A post page for shortcode C1, owned by u, with profile picture pic and caption "hi #x". The
     * media argument holds the fields that decide between a single medium and a sidecar.
     */
    private fun post(media: String) = "\"PostPage\":[{\"graphql\":{\"shortcode_media\":{\"shortcode\":\"C1\",\"owner\":{\"username\":\"u\",\"profile_pic_url\":\"pic\"}," +
            "\"edge_media_to_caption\":{\"edges\":[{\"node\":{\"text\":\"hi #x\"}}]},$media}}}]"
    /**
     * A sidecar child: an .mp4 URL becomes a video node with video_url, and any other URL becomes
     * an image node with display_url.
     */
    private fun node(url: String) = "{\"node\":{" + (if (url.endsWith("mp4")) "\"is_video\":true,\"video_url\":\"$url\"" else "\"display_url\":\"$url\"") + "}}"

    @Test
    fun pageKinds() {
        // For a single video, only video_url goes into urlList; display_url is left out. The
        // assertion also pins how the fields are used: displayUrl carries the owner name and
        // thumbnail carries the profile picture.
        val single = parse(post("\"is_video\":true,\"video_url\":\"v.mp4\",\"display_url\":\"d.jpg\""))!!
        assertEquals(listOf("C1", "u", "hi #x", "pic", listOf("v.mp4")), listOf(single.id, single.displayUrl, single.caption, single.thumbnail, single.urlList))
        val side = parse(post("\"edge_sidecar_to_children\":{\"edges\":[${node("a.jpg")},${node("b.mp4")},${node("c.jpg")}]}"))!!
        assertEquals(listOf("a.jpg", "b.mp4", "c.jpg"), side.urlList)
        // This MediaItem is only used to read the type constants that the parser stores in likes.
        val kinds = MediaItem()
        // A stories page reports its kind through likes and the user id 42 through username.
        val story = parse("\"StoriesPage\":[{\"user\":{\"id\":\"42\"}}]")!!
        assertEquals(listOf(kinds.typeReel, "42"), listOf(story.likes, story.username))
        assertEquals(kinds.typeLoginPage, parse("\"LoginAndSignupPage\":[{}]")!!.likes)
        assertEquals(kinds.typePrivateProfile, parse("\"ProfilePage\":[{\"graphql\":{\"user\":{\"is_private\":true}}}]")!!.likes)
        assertEquals(kinds.typePublicProfile, parse("\"ProfilePage\":[{\"graphql\":{\"user\":{\"is_private\":false}}}]")!!.likes)
        // An error page and a page without _sharedData both give null.
        assertNull(parse("\"HttpErrorPage\":[{}]"))
        assertNull(InstagramHelper.parseMediaFromHtml("<html><body>no data</body></html>"))
    }

    @Test
    fun linksAndProgress() {
        val h = InstagramHelper
        // The path keeps everything after the Instagram host, trailing slash included; any other
        // host gives an empty string.
        assertEquals("p/CxA_1-b/", h.getPathFromUrl("https://www.instagram.com/p/CxA_1-b/"))
        assertEquals("", h.getPathFromUrl("https://example.com/p/CxA/"))
        // Shortcodes come out of p/, reel/ and tv/ paths alike, and a query string after the last
        // slash is dropped.
        for ((link, code) in listOf("https://www.instagram.com/p/CxA_1-b/" to "CxA_1-b", "https://instagram.com/reel/Rz9/?igshid=x" to "Rz9", "https://www.instagram.com/tv/T1/" to "T1"))
            assertEquals(code, h.extractShortcode(h.getPathFromUrl(link)))
        Phone.prepare()
        // computeProgress is private, so it is reached by reflection with primitive int
        // parameters. Renaming it or changing its parameter types breaks this lookup at run time,
        // not at compile time.
        val m = DownloadViewModel::class.java.getDeclaredMethod("computeProgress", Int::class.java, Int::class.java, Int::class.java, Int::class.java).apply { isAccessible = true }
        val vm = DownloadViewModel()
        // Each array is passed as the four arguments in order. The expected values fall below
        // exact fractions, e.g. (3, 1, 50, 100) must give 49 rather than 50 and (3, 2, 100, 100)
        // must give 99, so rounding down is part of what is checked.
        assertEquals(listOf(16, 33, 49, 99, 50), listOf(arrayOf(3, 0, 50, 100), arrayOf(3, 1, 0, 100), arrayOf(3, 1, 50, 100), arrayOf(3, 2, 100, 100), arrayOf(1, 0, 1, 2)).map { m.invoke(vm, *it) })
    }

    @Test
    fun errorCodes() {
        Phone.prepare()
        // Starting with no cookie makes the private post end in the login dialog.
        InstagramHelper.clearCookie()
        val jpg = File.createTempFile("j6e", ".jpg").apply { writeBytes(ByteArray(10)); deleteOnExit() }
        // One story is added with no files and one with an empty second argument; these give
        // error_private and error_login_required below.
        Phone.site.addStory("j6empty", "779")
        Phone.site.addStory("j6noid", "", jpg)
        // The value returned by addPost is flagged private.
        Phone.site.addPost("J6Priv", "eve", "", jpg).isPrivate = true
        Phone.site.addPost("J6Busy", "fay", "", jpg)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val edit = main.findViewById<EditText>(R.id.edittext)
        fun submit(link: String) = edit.setText(link).also { main.findViewById<View>(R.id.download).performClick() }
        // Waits for the toast, then asserts it, so a timeout fails with the toast reported
        // missing. showedToast matches any earlier toast, which works here because each step
        // expects a different string.
        fun toast(id: Int) = Phone.settle(10000) { ShadowToast.showedToast(main.getString(id)) }.also { assertTrue(ShadowToast.showedToast(main.getString(id))) }
        fun login(id: Int) {
            // The dialog is matched by its title text, because an earlier login dialog may still
            // be the latest one.
            Phone.settle(10000) { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.title_tv)?.text == main.getString(id) }
            assertEquals(main.getString(id), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title_tv).text.toString())
        }
        submit("https://www.instagram.com/")
        toast(R.string.error_no_post_link)
        submit("https://www.instagram.com/p/J6None/")
        toast(R.string.error_not_found)
        submit("https://www.instagram.com/p/J6Priv/")
        login(R.string.error_cookie_invalid)
        // A cookie is set so the story links below get past the login check.
        InstagramHelper.setCookie("sessionid=1; ds_user_id=2")
        submit("https://www.instagram.com/stories/j6empty/1/")
        toast(R.string.error_private)
        submit("https://www.instagram.com/stories/j6noid/1/")
        // The login_required case also clears the stored cookie, as the next assertion shows.
        login(R.string.error_login_required)
        assertEquals("", InstagramHelper.getCookie())
        // tooManyRequests is switched back off in finally, so it does not stay on even if the
        // toast assertion fails.
        Phone.site.tooManyRequests = true
        try {
            submit("https://www.instagram.com/p/J6Busy/")
            toast(R.string.error_blocked)
        } finally {
            Phone.site.tooManyRequests = false
        }
        // After the errors, the text box is drawn in red.
        assertEquals(Color.RED, edit.currentTextColor)
    }
}
