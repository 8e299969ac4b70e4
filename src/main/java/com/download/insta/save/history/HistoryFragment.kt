/*
 * Shows the saved media history in a list fed by HistoryViewModel's LiveData. onCreateView finds
 * the views, then onActivityCreated builds the adapter, registers observers and starts the first
 * load, so the lateinit views must exist before it runs. Tapping an item opens PreviewActivity for
 * a result, and a returned post id is removed from MediaCache. The host activity drives
 * select-and-delete mode through the public forwarding methods, while overflow menu actions share,
 * copy, delete or open a post.
 */
package com.download.insta.save.history

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.download.insta.save.R
import com.download.insta.save.MainActivity
import com.download.insta.save.adapter.ItemListener
import com.download.insta.save.adapter.MediaAdapter
import com.download.insta.save.model.MediaItem
import com.download.insta.save.model.repository.MediaCache
import com.download.insta.save.preview.PreviewActivity
import com.download.insta.util.InstagramHelper
import com.module.common.admob.TemplateView

class HistoryFragment : Fragment(), ItemListener {

    /**
     * The lateinit fields are set in onCreateView and onActivityCreated; reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewAdapter: MediaAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewModel: HistoryViewModel
    private lateinit var noDataTip: RelativeLayout
    private lateinit var templateView: TemplateView

    override fun onPause() {
        super.onPause()
        InstagramHelper.instance.logDebug("HistoryFragment onPause")
    }

    override fun onResume() {
        super.onResume()
        InstagramHelper.instance.logDebug("HistoryFragment onResume")
    }

    companion object {
        fun newInstance(): HistoryFragment = HistoryFragment()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(HistoryViewModel::class.java)

        viewManager = LinearLayoutManager(context)
        // The adapter starts empty; its contents arrive only through the posts observer below.
        viewAdapter = MediaAdapter(ArrayList(), this, this, viewModel)
        recyclerView.apply {
            setHasFixedSize(true)
            adapter = viewAdapter
            layoutManager = viewManager
        }

        // Observer view model live data
        viewModel.posts.observe(this, Observer<List<MediaItem>> { posts -> 
            if (posts != null && !posts.isEmpty()) {
                // Update the cached copy of the posts in the adapter.
                viewAdapter.updateData(posts)
                // A non-empty list hides the empty tip and turns ads on in the host; the cast
                // throws ClassCastException if the host is not MainActivity.
                noDataTip.visibility = View.GONE
                (activity as MainActivity).adsEnabled = true
            } else {
                // A null or empty list shows the tip, clears the adapter and turns ads off.
                noDataTip.visibility = View.VISIBLE
                viewAdapter.updateData(ArrayList())
                (activity as MainActivity).adsEnabled = false
            }
        })
        // Starts the first load; its result reaches the fragment through the posts observer.
        viewModel.loadPosts()
        // Any loadingState value, true or false, triggers a full reload through refreshData; the
        // value itself is ignored.
        viewModel.loadingState.observe(this, Observer<Boolean> {
            viewModel.refreshData();
        })
        // True, posted when at least one item is checked, opens the delete-all dialog; false, when
        // none is, does nothing.
        viewModel.hasSelection.observe(this, Observer<Boolean> { selected ->
            if (selected) showDeleteAllDialog()
        })
        // The title shows the count from countSelected or the 0 posted when select mode starts.
        viewModel.selectedCount.observe(this, Observer<Int> { c -> 
            (activity as MainActivity).setTitle("☑:\uFE0F " + c)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        InstagramHelper.instance.logDebug("requestCode $requestCode")
        // Request code 1 matches the one used in onItemClick; only RESULT_OK with a non-empty post
        // extra leads to a removal.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val extras = data?.getExtras()
            val post = extras?.getString("post")
            InstagramHelper.instance.logDebug("delete $post")
            if (!TextUtils.isEmpty(post)) {
                // Only the cache entry is removed here; posts is not changed directly.
                MediaCache.getInstance().removeMedia(post!!)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.history_fragment, container, false)
        recyclerView = view.findViewById(R.id.id_recycleview)
        templateView = view.findViewById(R.id.my_template)
        // The template view starts hidden, and the empty tip stays visible until posts reports
        // data.
        templateView.setVisibility(View.GONE)
        noDataTip = view.findViewById(R.id.nodata)
        noDataTip.setVisibility(View.VISIBLE)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onItemClick(post: MediaItem, position: Int) {
        val intent = Intent(context, PreviewActivity::class.java)
        val bundle = Bundle()
        // Only the item id is passed, under the key post, the same key onActivityResult reads
        // back.
        bundle.putString("post", post.id)
        intent.putExtras(bundle)
        startActivityForResult(intent, 1)
    }

    //Overflow menu action
    override fun onMenuAction(post: MediaItem, menuId: Int) {
        when (menuId) {
            R.id.share_gallery -> {
                // Both share actions use only the first entry of urlList; context!! throws if the
                // fragment is detached.
                context!!.let{
                    InstagramHelper.instance.shareFile(it, post.urlList.get(0), null)
                }
            }
            R.id.share_story -> {
                context!!.let{
                    InstagramHelper.instance.shareToInstagram(it, post.urlList.get(0))
                }
            }
            R.id.copy -> {
                // A null or empty caption copies nothing and shows no toast.
                if (!TextUtils.isEmpty(post.caption)) {
                    InstagramHelper.instance.copyToClipboard(context!!, post.caption!!)
                    Toast.makeText(context, R.string.copied_ok, Toast.LENGTH_SHORT).show()
                }
            }
            R.id.copy_hashtags -> {
                // Copies only when the extracted hashtag text is non-empty; otherwise nothing
                // happens.
                val tags = InstagramHelper.instance.extractHashtags(post.caption)
                if (!TextUtils.isEmpty(tags)) {
                    InstagramHelper.instance.copyToClipboard(context!!, tags!!)
                    Toast.makeText(context, R.string.copied_tag_ok, Toast.LENGTH_SHORT).show()
                }
            }
            // Deletion waits for confirmation in showDeleteDialog.
            R.id.delete -> showDeleteDialog(post.id)
            R.id.follow -> {
                InstagramHelper.instance.openPostInInstagram(context!!, post.id)
            }
        }
    }

    /**
     * These forwarding methods pass straight to the view model, which ignores each unless it is in
     * the matching mode; for example enterDeleteMode does nothing while already in select mode.
     */
    fun enterDeleteMode() {
        viewModel.enterDeleteMode()
    }

    fun checkSelection() {
        viewModel.checkSelection()
    }

    fun exitSelectMode() {
        viewModel.exitSelectMode()
    }

    fun toggleSelectAll() {
        viewModel.toggleSelectAll()
    }

    private fun showDeleteDialog(post: String) {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.dialog_delete_title)
        // OK deletes just this id from the cache; Cancel only dismisses.
        builder.setPositiveButton(android.R.string.ok) { dialog, whichButton -> viewModel.deletePost(post) }
        builder.setNegativeButton(android.R.string.cancel) { dialog, whichButton -> }
        builder.show()
    }

    /**
     * Opened when hasSelection posts true; OK runs deleteAll, which removes the checked items, or
     * clears the whole cache when every item is checked.
     */
    private fun showDeleteAllDialog() {
        AlertDialog.Builder(context!!)
            .setTitle(R.string.dialog_clear_cache_msg)
            .setMessage(R.string.dialog_delete_all_title)
            .setPositiveButton(R.string.dialog_ok) { dialog, which -> viewModel.deleteAll() }
            .setNegativeButton(android.R.string.cancel) { dialog, whichButton -> }
            .show()
    }
}
