/*
 * Sets up the phone and, if a posts folder is given, adds its posts to Phone.site. If a link is
 * given, it is sent to ShareActivity as a plain-text share, and the activity ShareActivity starts
 * becomes MainActivity's launch intent, so the link reaches the main screen as a real share would.
 * It then runs the looper until the home card is filled and prints the screen, the history rows
 * and the download folder.
 */
package com.download.insta.save

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.download.insta.ShareActivity
import com.download.insta.util.InstagramHelper
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app under Robolectric with the Instagram stand-in and prints the main screen and the
 * downloaded files.
 * mvn -B test -Dtest=Start [-Dposts=FOLDER] [-Dlink=https://www.instagram.com/p/CODE/]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Phone.prepare()
        System.getProperty("posts")?.let { Phone.site.addFolder(File(it)) }
        val link = System.getProperty("link")
        var intent = Intent(Intent.ACTION_MAIN)
        if (!link.isNullOrEmpty()) {
            val share = Robolectric.buildActivity(ShareActivity::class.java,
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)).create().get()
            intent = shadowOf(share).nextStartedActivity
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val home = activity.findViewById<TextView>(R.id.profile_text)
        // Waits until the author text is shown and not empty and the progress layout is hidden.
        // With a link, a download has to finish first, so the wait is allowed 20 s instead of 1 s;
        // it returns as soon as the condition holds.
        Phone.settle(if (link.isNullOrEmpty()) 1000 else 20000) { home.isShown && home.text.isNotEmpty() && activity.findViewById<android.view.View>(R.id.progresslayout).visibility != android.view.View.VISIBLE }
        // With no condition given, this always runs the full half second.
        Phone.settle(500)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        println("Toolbar: " + activity.supportActionBar?.title)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)?.text ?: "" })
        println("Home card: author=" + home.text + " caption=" + activity.findViewById<TextView>(R.id.content).text)
        // Page 1 of the pager is the history list, as HistoryTest's main() also assumes.
        activity.findViewById<ViewPager>(R.id.viewcontainer).currentItem = 1
        Phone.settle(500)
        val rows = activity.findViewById<RecyclerView>(R.id.id_recycleview)
        // Only rows the RecyclerView has laid out as children are printed.
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            println("History: " + row.findViewById<TextView>(R.id.down_name).text + " - " + row.findViewById<TextView>(R.id.content).text)
        }
        // list() gives null when the folder does not exist, and then nothing is printed; names are
        // sorted so runs print in the same order.
        File(InstagramHelper.getDownloadDir()).list()?.sorted()?.forEach { println("File: $it") }
    }
}
