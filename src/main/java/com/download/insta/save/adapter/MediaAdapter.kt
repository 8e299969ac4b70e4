/*
 * Binds a list of MediaItem records to card views in a RecyclerView. For each card it loads the
 * thumbnail. It shows the downloaded file as a cover when that file exists in InstagramHelper's
 * download directory, and it marks multi-URL and video items. The item's status decides whether
 * the card shows an overflow menu or a selection checkbox. Toggling the checkbox writes a new
 * status into the item and asks HistoryViewModel to recount. Card clicks and menu choices go to
 * the ItemListener. updateData swaps in a new list and redraws the whole list.
 */
package com.download.insta.save.adapter

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.download.insta.save.R
import com.download.insta.save.history.HistoryViewModel
import com.download.insta.save.model.MediaItem
import com.download.insta.save.menu.OverflowMenu
import com.download.insta.util.InstagramHelper
import kotlinx.android.synthetic.main.item_medias.view.*
import java.io.File
import java.util.Collections

class MediaAdapter(
    private var items: List<MediaItem>,
    var fragment: Fragment,
    val listener: ItemListener,
    var viewModel: HistoryViewModel
) : RecyclerView.Adapter<MediaAdapter.MediaViewHolder>() {
    private val handler: Handler = Handler(Looper.getMainLooper())

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val media = items[position]
        // Clears the cover left by a recycled view, so an item without a downloaded file shows no
        // old image.
        holder.cardView.down_cover.setImageDrawable(null)
        holder.cardView.down_name.text = media.displayUrl
        Glide.with(fragment).load(media.thumbnail)
            .into(holder.cardView.down_profile)

        // Builds the path from the first URL only, so urlList must hold at least one entry or
        // get(0) throws.
        val path = InstagramHelper.instance.getDownloadDir() +
                "${File.separator}" +
                "${InstagramHelper.instance.fileNameForUrl(media.urlList.get(0))}"
        val downFile = File(path)
        // When no file exists yet, the cover stays empty from the clearing above.
        if (downFile.exists()) {
            Glide.with(fragment).load(downFile)
                .into(holder.cardView.down_cover)
        }

        holder.cardView.content.text = InstagramHelper.instance
            .highlightHashtags(media.caption)

        // The multiple marker uses INVISIBLE, so it keeps its space in the layout.
        if (media.urlList!!.size > 1) {
            holder.cardView.down_multiple.visibility = View.VISIBLE
        } else {
            holder.cardView.down_multiple.visibility = View.INVISIBLE
        }

        // The status decides whether the overflow button or the selection checkbox is shown. The
        // previous item's listener is taken off first, so setting isChecked leaves that item alone.
        holder.cardView.action_item_select.setOnCheckedChangeListener(null)
        // A status that matches none of the three values leaves both controls as the recycled view
        // had them.
        if (media.status == media.statusNormal) {
            holder.cardView.action_more.visibility = View.VISIBLE
            holder.cardView.action_item_select.visibility = View.GONE
        } else if (media.status == media.statusUnchecked) {
            holder.cardView.action_item_select.visibility = View.VISIBLE
            holder.cardView.action_item_select.isChecked = false
            holder.cardView.action_more.visibility = View.GONE
        } else if (media.status == media.statusChecked) {
            holder.cardView.action_item_select.visibility = View.VISIBLE
            holder.cardView.action_item_select.isChecked = true
            holder.cardView.action_more.visibility = View.GONE
        }

        // The video marker depends on the local file name built from the first URL, not on the
        // other URLs.
        if (path.endsWith(".mp4")) {
            holder.cardView.ly_video.visibility = View.VISIBLE
        } else {
            holder.cardView.ly_video.visibility = View.INVISIBLE
        }

        // The position is captured when the card is bound and is not read again when the click
        // happens.
        holder.cardView.setOnClickListener { listener.onItemClick(media, position) }
        // Checking stores statusChecked as the status and unchecking stores statusUnchecked,
        // matching the branches above; either way the view model recounts the selection.
        holder.cardView.action_item_select
            .setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    media.status = media.statusChecked
                    viewModel.countSelected()
                } else {
                    media.status = media.statusUnchecked
                    viewModel.countSelected()
                }
            }
        // Tags the checkbox with the item id, so code that only has the view can find its item.
        holder.cardView.action_item_select.tag = media.id
        holder.cardView.action_more.setOnClickListener {
            val ctx = fragment.context!!
            val popup = OverflowMenu(ctx, holder.cardView.action_more)
            popup.getMenuInflater().inflate(R.menu.item_menu, popup.getMenu())
            // An empty caption removes both copy actions. A caption with no hashtags removes only
            // the hashtag copy.
            if (TextUtils.isEmpty(media.caption)) {
                popup.getMenu().removeItem(R.id.copy)
                popup.getMenu().removeItem(R.id.copy_hashtags)
            } else if (TextUtils.isEmpty(InstagramHelper.instance
                    .extractHashtags(media.caption))
            ) {
                popup.getMenu().removeItem(R.id.copy_hashtags)
            }
            popup.show()
            // The listener is attached after show, and the menu calls it only when the user picks
            // an item.
            popup.setOnMenuItemClickListener(object : OverflowMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    InstagramHelper.instance.logDebug("onMenuItemClick ${media.displayUrl}")
                    // Always returns true, so every choice counts as handled after it reaches the
                    // listener.
                    listener.onMenuAction(media, item.itemId)
                    return true
                }
            })
        }
    }

    /**
     * Each view holder wraps an inflated card, and binding reaches its child views through that
     * card.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val cardView = layoutInflater.
            inflate(R.layout.item_medias, parent, false) as CardView
        return MediaViewHolder(cardView)
    }

    /**
     * A null argument keeps the current items in their order. A new list is reversed in place, so
     * the caller's list changes and must be mutable.
     */
    fun updateData(medias: List<MediaItem>?) {
        if (medias != null) {
            items = medias
            Collections.reverse(items)
        }
        notifyDataSetChanged()
    }

    /**
     * The count follows whatever list updateData last stored.
     */
    override fun getItemCount(): Int = items.size

    class MediaViewHolder(val cardView: CardView) : RecyclerView.ViewHolder(cardView)
}
