/*
 * Robolectric tests of the saved-posts history. The top-level helpers, which the preview tests
 * share, reset the phone, write a saved post's files and cache entry, and read the clipboard and
 * chooser intents. The class opens MainActivity on its history page and drives the rows, their
 * popup menus, the select mode and HistoryViewModel. Each test starts from freshPhone in setUp,
 * and waits go through Phone.settle with a condition, because saves and deletes reach Room off the
 * main thread.
 */
package com.download.insta.save.history

import android.content.*
import android.net.Uri
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.download.insta.save.MainActivity
import com.download.insta.save.Phone
import com.download.insta.save.R
import com.download.insta.save.model.MediaItem
import com.download.insta.save.model.repository.MediaCache
import com.download.insta.save.preview.PreviewActivity
import com.download.insta.util.InstagramHelper
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

/**
 * The site and mounted storage come first, then the history that MediaCache keeps across tests is
 * emptied, so every test starts with no saved posts and the cache marked as loaded.
 */
internal fun freshPhone() {
    Phone.prepare()
    Phone.clearHistory()
}

/**
 * The path a URL is downloaded to; tests use it both to create a post's files and to check that
 * they were deleted.
 */
internal fun file(url: String) = File(InstagramHelper.getDownloadDir(), InstagramHelper.fileNameForUrl(url))

/** Saves a post as a finished download does: its files in the download folder, the item in MediaCache. */
internal fun save(id: String, caption: String, vararg names: String) = MediaItem().apply {
    this.id = id
    displayUrl = "owner_$id"
    this.caption = caption
    fileName = names.joinToString("") { "http://127.0.0.1/media/$id/$it," }
    // Each URL gets a four-byte file, with its folder created first, so the delete checks have a
    // real file to look for.
    urlList.forEach { file(it).apply { parentFile.mkdirs(); writeBytes(ByteArray(4)) } }
    MediaCache.getInstance().addMedia(this)
}

/**
 * Throws if the clipboard holds no clip, which fails the test.
 */
internal fun clip() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
/**
 * Chooser intents carry the real intent in EXTRA_INTENT; this unwraps it and throws if it is
 * absent.
 */
internal fun Intent.inner() = getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
/**
 * Gives the text "null" when no stream is attached.
 */
internal fun Intent.stream() = getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HistoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cache get() = MediaCache.getInstance()
    // Every MainActivity opened through main(), so tearDown can end each one; a test that ends one
    // early removes it from this list first, so it is not destroyed twice.
    private val mains = ArrayList<ActivityController<MainActivity>>()
    private lateinit var a: MainActivity

    @After
    fun tearDown() = mains.forEach { it.pause().stop().destroy() }

    @Before
    fun setUp() = freshPhone()

    private fun dbIds() = Phone.savedIds()

    private fun main() {
        // Page 1 of the pager holds the history list; the 300 ms settle lets it bind and lay out.
        a = Robolectric.buildActivity(MainActivity::class.java).setup().also { mains += it }.get()
        a.findViewById<ViewPager>(R.id.viewcontainer).currentItem = 1
        Phone.settle(300)
    }

    private fun rows() = a.findViewById<RecyclerView>(R.id.id_recycleview).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
    private fun names() = rows().map { it.findViewById<TextView>(R.id.down_name).text.toString() }
    private fun started() = shadowOf(a).nextStartedActivity
    // Clicks the positive button of the newest dialog, which must be an AlertDialog, to confirm a
    // delete.
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** Opens the row's popup, clicks [id] in it if given, returns the ids it lists. */
    private fun menu(row: View, id: Int = 0): List<Int> {
        row.findViewById<View>(R.id.action_more).performClick()
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        // Ids are kept in listed order, so tests check both which actions appear and their order.
        val ids = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).itemId }
        if (id != 0) list.performItemClick(null, ids.indexOf(id), 0)
        return ids
    }

    @Test
    fun historyListsOpensAndActsOnSavedPosts() {
        main()
        // An empty history shows the nodata view and no rows.
        assertTrue(a.findViewById<View>(R.id.nodata).isShown && rows().isEmpty())
        val dir = Files.createTempDirectory("post").toFile()
        Phone.site.addPost("CxHist06", "alice", "Sunset #beach #sea.", File(dir, "1.jpg").apply { writeText("j") }, File(dir, "2.mp4").apply { writeText("v") })
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "https://www.instagram.com/p/CxHist06/"))
        a.findViewById<View>(R.id.paste).performClick()
        // Pasting the copied link makes the app download the post from Phone.site; the wait ends
        // once it is both in the cache and in Room.
        Phone.settle(20000) { "CxHist06" in cache && dbIds().isNotEmpty() }
        // Two more posts are saved directly, one whose caption has no tags and one with an empty
        // caption, to vary the popup menu.
        save("CxPlain", "no tags", "a.jpg")
        save("CxBare", "", "b.jpg")
        Phone.settle(3000) { dbIds().size == 3 }
        // The first activity is ended and the cache's in-memory list is emptied before a new
        // MainActivity opens, and all three rows are still expected.
        mains.removeAt(0).pause().stop().destroy()
        MediaCache.getCachedMedias(cache).clear()
        main()
        Phone.settle(3000) { rows().size == 3 }
        assertFalse(a.findViewById<View>(R.id.nodata).isShown)
        // The downloaded post's row shows its author, alice; posts saved directly show their
        // displayUrl, "owner_" plus the id.
        val post = rows()[names().indexOf("alice")]
        assertEquals("Sunset #beach #sea.", post.findViewById<TextView>(R.id.content).text.toString())
        post.performClick()
        started().let { assertEquals(PreviewActivity::class.java.name to "CxHist06", it.component!!.className to it.getStringExtra("post")) }
        val all = listOf(R.id.share_gallery, R.id.share_story, R.id.copy, R.id.copy_hashtags, R.id.delete, R.id.follow)
        // With no hashtags, copy_hashtags is dropped, and with an empty caption, copy is dropped
        // as well.
        assertEquals(all, menu(post))
        assertEquals(all - R.id.copy_hashtags, menu(rows()[names().indexOf("owner_CxPlain")]))
        assertEquals(all - R.id.copy - R.id.copy_hashtags, menu(rows()[names().indexOf("owner_CxBare")]))
        val urls = cache["CxHist06"]!!.urlList
        menu(post, R.id.share_gallery)
        // share_gallery wraps a send of the first file in a chooser with no target package; the
        // file goes out as a FileProvider URI under downloads.
        started().inner().let { assertEquals(null to "content://com.download.insta.save.fileprovider/downloads/" + file(urls[0]).name, it.`package` to it.stream()) }
        menu(post, R.id.share_story)
        assertEquals("com.instagram.android", started().inner().`package`)
        menu(post, R.id.copy)
        assertEquals("Sunset #beach #sea.", clip())
        menu(post, R.id.copy_hashtags)
        // Each tag is copied without its trailing period and followed by a space, so "Sunset
        // #beach #sea." gives "#beach #sea ".
        assertEquals("#beach #sea ", clip())
        menu(post, R.id.follow)
        started().let { assertEquals("http://instagram.com/p/CxHist06" to "com.instagram.android", it.dataString to it.`package`) }
        // From here Robolectric makes startActivity throw ActivityNotFoundException for an intent
        // no activity resolves, and the app then shows the instagramAppNotFound toast instead.
        shadowOf(app).checkActivities(true)
        menu(post, R.id.follow)
        assertEquals(app.getString(R.string.instagramAppNotFound), ShadowToast.getTextOfLatestToast())
        assertTrue(urls.all { file(it).exists() })
        menu(post, R.id.delete)
        confirm()
        // Delete removes the row, the Room entry and the post's files. The rows left list CxBare
        // before CxPlain, the reverse of the order they were saved.
        Phone.settle(3000) { rows().size == 2 }
        assertEquals(listOf("CxPlain", "CxBare"), dbIds())
        assertEquals(listOf("owner_CxBare", "owner_CxPlain"), names())
        assertFalse(urls.any { file(it).exists() })
    }

    @Test
    fun selectModeDeletesCheckedThenAll() {
        listOf("CxSelA", "CxSelB", "CxSelC").forEach { save(it, "", "$it.jpg") }
        main()
        Phone.settle(2000) { rows().size == 3 }
        val menu = shadowOf(a).optionsMenu ?: a.findViewById<Toolbar>(R.id.toolbar).menu
        fun act(id: Int) { a.onOptionsItemSelected(menu.findItem(id)); Phone.settle(200) }
        fun boxes() = rows().map { it.findViewById<CheckBox>(R.id.action_item_select) }
        fun shown(id: Int) = rows().map { it.findViewById<View>(id).isShown }.distinct()
        // Each of the two views must show the same way on every row, or single() throws. The
        // result is the checkbox's visibility when it differs from the more button's, and null
        // when both match, which the callers' !! turns into a failure. For example, checkbox shown
        // and more hidden gives true, which means select mode.
        fun selecting() = listOf(shown(R.id.action_item_select), shown(R.id.action_more)).map { it.single() }.let { if (it[0] != it[1]) it[0] else null }
        act(R.id.action_entry_select_state)
        assertTrue(selecting()!! && menu.findItem(R.id.action_select_all_or_unselect).isVisible)
        act(R.id.action_delete_undo)
        assertFalse(selecting()!! || menu.findItem(R.id.action_delete).isVisible)
        act(R.id.action_entry_select_state)
        assertTrue(selecting()!!)
        // Back leaves select mode instead of finishing the activity.
        a.onBackPressed()
        Phone.settle(200)
        assertFalse(selecting()!! || a.isFinishing)
        act(R.id.action_entry_select_state)
        boxes()[0].performClick()
        boxes()[1].performClick()
        // The title counts the checked rows, so two checks end it with " 2".
        assertEquals("☑:\uFE0F 2", a.title.toString())
        // The unchecked third row is the one expected to survive; its name is "owner_" plus the id
        // kept in Room.
        val keep = names()[2]
        act(R.id.action_delete)
        confirm()
        Phone.settle(3000) { rows().size == 1 }
        assertEquals(listOf(keep) to listOf(keep.removePrefix("owner_")), names() to dbIds())
        // The first toggle checks every row, and the second unchecks them all.
        act(R.id.action_select_all_or_unselect)
        assertTrue(boxes().all { it.isChecked })
        act(R.id.action_select_all_or_unselect)
        assertFalse(boxes().any { it.isChecked })
        act(R.id.action_delete)
        // With nothing checked, delete opens no new dialog, so the latest dialog is still the
        // earlier confirmation, which has already closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        act(R.id.action_select_all_or_unselect)
        act(R.id.action_delete)
        confirm()
        Phone.settle(3000) { rows().isEmpty() && dbIds().isEmpty() }
        assertTrue(a.findViewById<View>(R.id.nodata).isShown)
        // Deleting everything also leaves no .jpg or .mp4 in the download folder.
        assertTrue(File(InstagramHelper.getDownloadDir()).listFiles()!!.none { it.name.endsWith(".jpg") || it.name.endsWith(".mp4") })
    }

    @Test
    fun viewModelActsOnlyInItsMode() {
        val items = listOf(save("CxVmA", "", "a.jpg"), save("CxVmB", "", "b.jpg"))
        val vm = HistoryViewModel()
        // Status is 0 outside delete mode, -1 for unchecked and 1 for checked, as the assertions
        // below show.
        fun statuses() = items.map { it.status }
        // Outside delete mode, all four calls change nothing: statuses stay 0, both LiveData stay
        // unset, and both items stay in the cache.
        vm.toggleSelectAll(); vm.checkSelection(); vm.deleteAll(); vm.exitSelectMode()
        Phone.settle(200)
        assertTrue(statuses() == listOf(0, 0) && vm.posts.value == null && vm.hasSelection.value == null && items.all { it.id in cache })
        vm.enterDeleteMode()
        vm.posts.value = null
        // Delete mode is entered twice, with posts cleared in between; afterwards every item is -1
        // and checkSelection reports no selection.
        vm.enterDeleteMode()
        vm.checkSelection()
        assertTrue(statuses() == listOf(-1, -1) && vm.posts.value == null && vm.hasSelection.value == false)
        items[0].status = 1
        // With one item checked, the toggle checks all of them (1, 1), and the next toggle
        // unchecks all of them (-1, -1).
        vm.toggleSelectAll()
        assertEquals(listOf(1, 1), statuses())
        vm.toggleSelectAll()
        assertEquals(listOf(-1, -1), statuses())
        items[1].status = 1
        vm.checkSelection()
        // Only the checked item, items[1], loses its cache entry and file. hasSelection keeps the
        // true it got before the delete until checkSelection runs again.
        vm.deleteAll()
        Phone.settle(2000) { "CxVmB" !in cache }
        assertTrue(vm.hasSelection.value!! && items[0].id in cache && !file(items[1].urlList[0]).exists() && file(items[0].urlList[0]).exists())
        vm.checkSelection()
        assertFalse(vm.hasSelection.value!!)
        // Leaving delete mode puts statuses back to 0, and after that a checked item is neither
        // toggled nor deleted.
        vm.exitSelectMode()
        assertEquals(0, items[0].status)
        items[0].status = 1
        vm.toggleSelectAll(); vm.deleteAll()
        Phone.settle(200)
        assertTrue(items[0].status == 1 && items[0].id in cache)
        // Back in delete mode, selecting all and deleting clears the cache, Room and the last
        // file.
        vm.enterDeleteMode(); vm.toggleSelectAll(); vm.deleteAll()
        Phone.settle(2000) { MediaCache.getCachedMedias(cache).isEmpty() && dbIds().isEmpty() }
        assertFalse(file(items[0].urlList[0]).exists())
    }

    @Test
    fun rowBoundToAnotherPostKeepsEachSelection() {
        listOf("CxRowA", "CxRowB", "CxRowC").forEach { save(it, "", "$it.jpg") }
        main()
        Phone.settle(2000) { rows().size == 3 }
        a.onOptionsItemSelected((shadowOf(a).optionsMenu ?: a.findViewById<Toolbar>(R.id.toolbar).menu).findItem(R.id.action_entry_select_state))
        Phone.settle(200)
        // The first two rows hold CxRowC and CxRowB, as the final assertion expects. After CxRowD
        // arrives and the rows rebind, the checks stay on those posts and not on row positions.
        rows().take(2).forEach { it.findViewById<View>(R.id.action_item_select).performClick() }
        save("CxRowD", "", "d.jpg")
        Phone.settle(2000) { rows().size == 4 }
        assertEquals("☑:\uFE0F 2", a.title.toString())
        assertEquals(listOf("CxRowB", "CxRowC"), listOf("CxRowA", "CxRowB", "CxRowC", "CxRowD").filter { cache[it]!!.status == 1 })
    }

    @Test
    fun postAddedBeforeFirstLoadJoinsSavedOnesAndDeletingTwiceIsHarmless() {
        val old = listOf(save("CxOldA", "", "a.jpg"), save("CxOldB", "", "b.jpg"))
        // Both posts must reach Room before the cache is emptied, or the reload would miss them.
        Phone.settle(3000) { dbIds().size == 2 }
        // A new process: the cache has not read Room yet.
        MediaCache.getCachedMedias(cache).clear()
        Phone.cacheLoaded(false)
        // This post is saved while the cache is still unread, so the history has to merge it with
        // the two read from Room to show three rows.
        save("CxNewC", "", "c.jpg")
        main()
        Phone.settle(3000) { rows().size == 3 }
        // Sorted, because only the set of rows is checked, not their order.
        assertEquals(listOf("owner_CxNewC", "owner_CxOldA", "owner_CxOldB"), names().sorted())
        val thrown = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions from background threads, such as a second delete finding nothing, are
        // collected instead of being lost; the handler is restored in finally so later tests are
        // not affected.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
        try {
            HistoryViewModel().apply { deletePost(old[0].id); deletePost(old[0].id) }
            Phone.settle(3000) { rows().size == 2 && !file(old[0].urlList[0]).exists() }
            // A further 300 ms of wall time lets any thread the second delete started finish
            // before the checks.
            Thread.sleep(300)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Neither delete threw, and Room keeps the other two posts in the order they were saved.
        assertEquals(listOf<Throwable>() to listOf("CxOldB", "CxNewC"), thrown to dbIds())
    }
}
