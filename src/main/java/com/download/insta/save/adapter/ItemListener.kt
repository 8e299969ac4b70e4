package com.download.insta.save.adapter

import com.download.insta.save.model.MediaItem

interface ItemListener {
    /**
     * position is the adapter position captured when the row was bound.
     */
    fun onItemClick(post: MediaItem, position: Int)
    /**
     * menuId is a menu item id from R.menu.item_menu.
     */
    fun onMenuAction(post: MediaItem, menuId: Int)
}
