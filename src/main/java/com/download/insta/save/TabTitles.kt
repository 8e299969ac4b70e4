/*
 * Tab title string resources, indexed by pager position: download, then history.
 */
package com.download.insta.save

val titles = arrayOf(
        R.string.download, R.string.history
)
