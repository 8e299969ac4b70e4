/*
 * Shows a saved post's media as swipeable pages and offers share, copy and open actions for it.
 * onCreate reads the "post" extra and gets the MediaItem from PreviewViewModel. It then posts a
 * Runnable to a main-thread Handler that builds one page per URL from files in the download
 * directory, installs PreviewPagerAdapter, and wires the page indicator and buttons. A page-change
 * listener keeps only the visible video playing, and the share buttons act on the URL at
 * viewPager's currentItem.
 */
package com.download.insta.save.preview

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import app.rate.tracking.EventLogger
import com.bumptech.glide.Glide
import com.download.insta.save.R
import com.download.insta.util.InstagramHelper
import com.universalvideoview.UniversalMediaController
import com.universalvideoview.UniversalVideoView
import java.io.File

class PreviewActivity : AppCompatActivity() {

    /**
     * This is assigned in onCreate before the delayed Runnable reads it; the share handlers index
     * urls by its currentItem.
     */
    var viewPager: ViewPager? = null
    private lateinit var viewModel: PreviewViewModel
    /**
     * The Handler is bound to the main looper, so the page-building Runnable runs on the UI
     * thread, where views may be created and changed.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        val post: String? = extras?.getString("post")
        setContentView(R.layout.activity_preview)

        // setup the toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The title is emptied before the toolbar becomes the action bar, so the toolbar shows no
        // label text.
        this.setTitle("")
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewPager = findViewById(R.id.preview_view_pager)
        viewModel = ViewModelProviders.of(this).get(PreviewViewModel::class.java)
        // loadPost may return null; then urls and caption are null below, no pages are built and
        // the pager gets an empty adapter.
        val postItem = viewModel.loadPost(post!!)
        //get urls from media item
        val urls = postItem?.urlList

        // create views
        val views = ArrayList<View>()
        // Everything below runs once, 10 ms after onCreate, on the main looper; until then the
        // pager has no adapter and the buttons have no listeners.
        handler.postDelayed(object : Runnable {
            override fun run() {
                // i counts the pages built so far, so only a video at index 0 starts playing on
                // its own.
                var i = 0
                if (urls != null) {
                    for (url: String in urls) {
                        // The file is looked up in the download directory under the name
                        // fileNameForUrl gives the URL; nothing is fetched here.
                        val fname = InstagramHelper.getDownloadDir()+ File.separator + InstagramHelper.fileNameForUrl(url)
                        val pageView: View
                        // Only a name ending exactly in .jpg counts as an image; any other ending,
                        // including .png or .JPG, takes the video path.
                        if (fname.endsWith(".jpg")) {
                            // image file
                            pageView = ImageView(this@PreviewActivity)
                            Glide.with(this@PreviewActivity).load(File(fname)).into(pageView)
                        } else {
                            // video... load it up
                            pageView = layoutInflater.inflate(R.layout.fragment_video, null)
                            val videoView = pageView.findViewById<UniversalVideoView>(R.id.uvv_layout)
                            val mediaController = pageView.findViewById<UniversalMediaController>(R.id.media_controller)
                            videoView.setMediaController(mediaController)
                            videoView.setVideoPath(fname)
                            if (i == 0)
                                videoView.start() //only the first video is playing; others should be paused
                        }
                        views.add(pageView)
                        i++
                    }
                }
                // views is complete before the adapter is set, because PreviewPagerAdapter keeps
                // this same list and reports its size as the page count.
                viewPager?.adapter = PreviewPagerAdapter(views)
                //set up the page indicator
                val pageIndicatorText = findViewById<TextView>(R.id.preview_page_indicator)
                // currentItem is zero-based, so the first page of a three-item post reads 1/3.
                val pageIdx = viewPager?.currentItem?.plus(1)
                pageIndicatorText.text = "$pageIdx/${views.size}"
                // With zero or one page the indicator is hidden but keeps its space; an empty post
                // would otherwise read 1/0.
                if(views.size < 2) {
                    pageIndicatorText.visibility = View.INVISIBLE
                }
                viewPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                    override fun onPageSelected(position: Int) {
                        //update page indicator
                        val pageIdx = position.let { it + 1 }
                        pageIndicatorText.text = "$pageIdx/${views.size}"
                        //pause all videos except the current one
                        val posView = views[position]
                        // The selected video is started before the others are paused; image pages
                        // are ImageViews and skip both steps.
                        if(posView is RelativeLayout) {
                            val posVideoView = posView.findViewById<UniversalVideoView>(R.id.uvv_layout)
                            posVideoView.start()
                        }
                        for (view: View in views) {
                            if (view != posView && view is RelativeLayout) {
                                val otherVideoView = view.findViewById<UniversalVideoView>(R.id.uvv_layout)
                                otherVideoView.pause()
                            }
                        }
                    }
                })

                //hide caption buttons of an empty post caption
                if(TextUtils.isEmpty(postItem?.caption)) {
                    findViewById<LinearLayout>(R.id.preview_copy_all_layout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.preview_copy_tag_layout).visibility = View.GONE
                }
                // A caption without hashtags hides only the tag button and leaves copy-all
                // visible; a null or empty caption has already hidden both.
                if(TextUtils.isEmpty(InstagramHelper.extractHashtags(postItem?.caption))) {
                    findViewById<LinearLayout>(R.id.preview_copy_tag_layout).visibility = View.GONE
                }

                findViewById<ImageButton>(R.id.preview_post).setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        try {
                            // urls is indexed by the page on screen, which matches the order the
                            // pages were built in. Any exception is caught, so the tap then has no
                            // visible effect.
                            InstagramHelper.shareToInstagram(this@PreviewActivity, urls!![viewPager!!.currentItem])
                        } catch (ignored: Exception) { }
                    }
                })
                findViewById<ImageButton>(R.id.preview_share).setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        try {
                            // This uses the same page lookup as the post button, with null as the
                            // third argument.
                            InstagramHelper.shareFile(this@PreviewActivity, urls!![viewPager!!.currentItem], null)
                        } catch (ignored: Exception) { }
                    }
                })
                findViewById<ImageButton>(R.id.preview_copy_all).setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        try {
                            // A null post or caption throws inside the try, so no toast appears.
                            InstagramHelper.copyToClipboard(applicationContext, postItem!!.caption!!)
                            Toast.makeText(this@PreviewActivity, R.string.copied, Toast.LENGTH_SHORT).show()
                        } catch (ignored: Exception) { }
                    }
                })
                findViewById<ImageButton>(R.id.preview_copy_tag).setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        try {
                            // The tags come from the caption again at tap time rather than from
                            // the earlier visibility check.
                            val tags = InstagramHelper.extractHashtags(postItem?.caption)!!
                            InstagramHelper.copyToClipboard(applicationContext, tags)
                            Toast.makeText(this@PreviewActivity, R.string.copied_hashtags, Toast.LENGTH_SHORT).show()
                        } catch (ignored: Exception) { }
                    }
                })
                findViewById<ImageButton>(R.id.preview_open_in_instagram).setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        try {
                            // This passes the post's id rather than the current page, so every
                            // page opens the same post.
                            InstagramHelper.openPostInInstagram(this@PreviewActivity, postItem!!.id!!)
                        } catch (ignored: Exception) { }
                    }
                })
            }
        }, 10)
    }

    override fun onResume() {
        super.onResume()
        // Each resume logs shown and each pause logs closed, so a visit that is paused and resumed
        // twice logs two pairs.
        EventLogger.logShown(this)
    }

    override fun onPause() {
        super.onPause()
        EventLogger.logClosed(this)
    }
}
