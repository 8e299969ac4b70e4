/*
 * Robolectric tests of PreviewActivity and InstagramHelper's hashtag helpers. They reuse the
 * history tests' helpers: a post is saved with save(), and PreviewActivity opens on its id through
 * the "post" extra. The tests check paging and video playback across a post's files, the share,
 * copy and open actions, which copy buttons show for a given caption, and how hashtags are
 * extracted, highlighted and split out of fileName.
 */
package com.download.insta.save.preview

import android.content.Intent
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.*
import com.download.insta.save.R
import com.download.insta.save.history.clip
import com.download.insta.save.history.file
import com.download.insta.save.history.freshPhone
import com.download.insta.save.history.inner
import com.download.insta.save.history.save
import com.download.insta.save.history.stream
import com.download.insta.save.model.MediaItem
import com.download.insta.save.Phone
import com.download.insta.util.InstagramHelper
import com.universalvideoview.UniversalVideoView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    @Before
    fun setUp() = freshPhone()

    private fun open(id: String) = Robolectric.buildActivity(PreviewActivity::class.java, Intent().putExtra("post", id)).setup().get().also {
        // Right after setup the pager may be null or have no adapter, so the looper runs for up to
        // 2 s until it has one.
        Phone.settle(2000) { it.viewPager?.adapter != null }
    }

    @Test
    fun previewPagesFilesAndActsOnThem() {
        val urls = save("CxPrev08", "Trip #alps #snow", "1.mp4", "2.jpg", "3.mp4").urlList
        val a = open("CxPrev08")
        val pager = a.viewPager!!
        val indicator = a.findViewById<TextView>(R.id.preview_page_indicator)
        fun pages() = (0 until pager.childCount).map { pager.getChildAt(it) }
        // Finds the laid-out video view whose path ends with the file name of urls[i]; first()
        // throws if no such page is attached.
        fun video(i: Int) = pages().filterIsInstance<RelativeLayout>().map { it.findViewById<UniversalVideoView>(R.id.uvv_layout) }
            .first { shadowOf(it).videoPath.endsWith(file(urls[i]).name) }
        // Three files give three pages, and the indicator reads "1/3" and is shown.
        assertEquals(listOf(3, "1/3", true), listOf(pager.adapter!!.count, indicator.text.toString(), indicator.isShown))
        val first = video(0)
        assertEquals(ShadowVideoView.START, shadowOf(first).currentVideoState)
        pager.currentItem = 1
        Phone.settle(200)
        assertEquals("2/3", indicator.text.toString())
        assertTrue(pages().any { it is ImageView })
        // Moving to the image page pauses the first video, and moving on to page 3 starts that
        // page's video.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(first).currentVideoState)
        pager.currentItem = 2
        Phone.settle(200)
        assertEquals("3/3", indicator.text.toString())
        assertEquals(ShadowVideoView.START, shadowOf(video(2)).currentVideoState)
        fun click(id: Int) = a.findViewById<View>(id).performClick().let { shadowOf(a).nextStartedActivity }
        val uri = "content://com.download.insta.save.fileprovider/downloads/" + file(urls[2]).name
        click(R.id.preview_post).inner().let { assertEquals(listOf("com.instagram.android", "video/*", uri), listOf(it.`package`, it.type, it.stream())) }
        // preview_share sends the same URI through a chooser with no target package.
        click(R.id.preview_share).inner().let { assertEquals(null to uri, it.`package` to it.stream()) }
        a.findViewById<View>(R.id.preview_copy_all).performClick()
        assertEquals("Trip #alps #snow", clip())
        a.findViewById<View>(R.id.preview_copy_tag).performClick()
        assertEquals("#alps #snow ", clip())
        // This intent is started directly, not wrapped in a chooser.
        click(R.id.preview_open_in_instagram).let { assertEquals("http://instagram.com/p/CxPrev08" to "com.instagram.android", it.dataString to it.`package`) }
    }

    @Test
    fun copyLayoutsFollowCaptionAndTags() {
        // Each triple gives a caption and the expected visibility of the copy-all and copy-tag
        // layouts: "#one" shows both, "No tags" only copy-all, and "" neither. The indicator stays
        // invisible when a post has one file.
        for ((caption, all, tag) in listOf(Triple("No tags", View.VISIBLE, View.GONE), Triple("", View.GONE, View.GONE), Triple("#one", View.VISIBLE, View.VISIBLE))) {
            // The ids come from the caption lengths, 7, 0 and 4, so each case saves a different
            // post.
            val a = open(save("CxCopy${caption.length}", caption, "1.jpg").id)
            assertEquals(listOf(all, tag, View.INVISIBLE), listOf(R.id.preview_copy_all_layout, R.id.preview_copy_tag_layout, R.id.preview_page_indicator).map { a.findViewById<View>(it).visibility })
        }
    }

    @Test
    fun hashtagsAndUrlList() {
        val h = InstagramHelper
        // A tag stops at punctuation and is followed by a space, so "x #ab. and #cd" gives "#ab
        // #cd ".
        assertEquals("#ab #cd ", h.extractHashtags("x #ab. and #cd"))
        assertEquals("#a ", h.extractHashtags("#a..b"))
        // A lone "#" is not a tag, and text with no tags gives null.
        assertNull(h.extractHashtags("no tags #"))
        assertNull(h.extractHashtags(null))
        assertNull(h.highlightHashtags(null))
        assertNull(h.highlightHashtags(""))
        val s = h.highlightHashtags("go #tag. now")!!
        val span = s.getSpans(0, s.length, ForegroundColorSpan::class.java).single()
        // The span covers "#tag" at 3 to 7 and leaves out the period.
        assertEquals(3 to 7, s.getSpanStart(span) to s.getSpanEnd(span))
        assertTrue(h.highlightHashtags("plain")!!.getSpans(0, 5, Any::class.java).isEmpty())
        // Empty pieces between commas are dropped: "a,,b," gives a and b.
        assertEquals(listOf("a", "b"), MediaItem().apply { fileName = "a,,b," }.urlList)
    }
}
