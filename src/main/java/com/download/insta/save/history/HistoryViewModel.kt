/*
 * Keeps the history list and its select-and-delete state for the fragment. Every operation reloads
 * the items from MediaCache through a loadMedias callback, then republishes them to posts, posts
 * to hasSelection or selectedCount, or asks the cache to remove entries. Selection actions pass
 * through dispatch, which routes them by currentMode. Item status is changed in place on the
 * loaded items before they are republished.
 */
package com.download.insta.save.history

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.download.insta.save.model.MediaItem
import com.download.insta.save.model.repository.MediaCache
import com.download.insta.save.model.repository.MediaCallback
import com.download.insta.util.InstagramHelper

/**
 * Two modes: MODE_NORMAL and MODE_SELECT. Each action only takes effect in one of them.
 */
class HistoryViewModel : ViewModel() {
    /**
     * loadingState is the cache's own progressLive object, so values posted by the cache reach the
     * fragment's refresh observer.
     */
    val loadingState: MutableLiveData<Boolean>
    /**
     * These are updated with setValue inside loadMedias callbacks, which LiveData allows only on
     * the main thread.
     */
    val posts = MutableLiveData<List<MediaItem>>()
    val hasSelection = MutableLiveData<Boolean>()
    val selectedCount = MutableLiveData<Int>()
    
    init {
        loadingState = MediaCache.getInstance().progressLive
    }

    /**
     * MODE_SELECT and ACTION_ENTER_SELECT are both 1. Modes are only compared with modes, and
     * actions with actions.
     */
    private val MODE_NORMAL = 0
    private val MODE_SELECT = 1

    private val ACTION_ENTER_SELECT = 1
    private val ACTION_EXIT_SELECT = 2
    private val ACTION_SELECT_ALL = 3
    private val ACTION_CHECK = 4
    private val ACTION_CLEAR = 5

    private var currentMode: Int = MODE_NORMAL;

    /**
     * Publishes the cached list as loaded, keeping whatever status each item already has.
     */
    fun loadPosts() {
        MediaCache.getInstance().loadMedias(object : MediaCallback {
            override fun onMediasLoaded(medias: List<MediaItem>) {
                posts.setValue(medias)
            }
        })
    }

    fun deletePost(id: String) {
        // Only the cache is changed; posts is not updated here.
        MediaCache.getInstance().removeMedia(id)
    }

    fun refreshData() {
        InstagramHelper.instance.logDebug("HistoryViewModel refreshData")
        loadPosts()
    }

    fun checkSelection() {
        dispatch(ACTION_CHECK, "")
    }

    fun deleteAll() {
        dispatch(ACTION_CLEAR, "")
    }

    fun enterDeleteMode() {
        dispatch(ACTION_ENTER_SELECT, "")
    }

    fun toggleSelectAll() {
        dispatch(ACTION_SELECT_ALL, "")
    }

    fun exitSelectMode() {
        dispatch(ACTION_EXIT_SELECT, "")
    }

    /**
     * Counts outside dispatch, so it works in either mode. Example: 3 items with 2 checked posts
     * 2; an empty list posts 0.
     */
    fun countSelected() {
        MediaCache.getInstance().loadMedias(object : MediaCallback {
            override fun onMediasLoaded(medias: List<MediaItem>) {
                var count = 0
                for (item in medias) {
                    // An item counts as selected when its status equals statusChecked.
                    if (item.status == item.statusChecked) {
                        count++
                    }
                }
                selectedCount.setValue(count)
            }
        })
    }

    /**
     * In normal mode only ACTION_ENTER_SELECT acts. In select mode it is ignored and the other
     * actions act. params is never read.
     */
    private fun dispatch(action: Int, params: Any) {
        // Any other currentMode value drops the action.
        if (currentMode == MODE_NORMAL) {
            normalMode(action, params)
        } else if (currentMode == MODE_SELECT) {
            selectMode(action, params)
        }
    }

    private fun setMode(mode: Int) {
        currentMode = mode
    }

    private fun normalMode(action: Int, params: Any) {
        // Every other action is dropped in normal mode, so deleteAll or toggleSelectAll does
        // nothing until select mode is entered.
        if (action == ACTION_ENTER_SELECT) {
            MediaCache.getInstance().loadMedias(object : MediaCallback {
                override fun onMediasLoaded(medias: List<MediaItem>) {
                    for (item in medias) {
                        item.status = item.statusUnchecked
                    }
                    posts.setValue(medias)
                    selectedCount.setValue(0)
                    // The mode switches only when the callback runs; until then select-mode
                    // actions are still dropped.
                    setMode(MODE_SELECT)
                }
            })
        }
    }

    private fun selectMode(action: Int, params: Any) {
        if (action == ACTION_EXIT_SELECT) {
            MediaCache.getInstance().loadMedias(object : MediaCallback {
                override fun onMediasLoaded(medias: List<MediaItem>) {
                    for (item in medias) {
                        item.status = item.statusNormal
                    }
                    posts.setValue(medias)
                    // Statuses reset to statusNormal and the mode returns to normal.
                    setMode(MODE_NORMAL)
                }
            })
        } else if (action == ACTION_CLEAR) {
            // Deletion of checked items happens in DeleteSelectedCallback; the mode is not reset
            // and posts is not republished afterwards.
            MediaCache.getInstance().loadMedias(DeleteSelectedCallback())
        } else if (action == ACTION_CHECK) {
            MediaCache.getInstance().loadMedias(object : MediaCallback {
                override fun onMediasLoaded(medias: List<MediaItem>) {
                    var selected = false
                    for (item in medias) {
                        if (item.status == item.statusChecked) {
                            selected = true
                            break
                        }
                    }
                    // False is posted too when nothing is checked; the fragment opens its dialog
                    // only on true.
                    hasSelection.setValue(selected)
                }
            })
        } else if (action == ACTION_SELECT_ALL) {
            MediaCache.getInstance().loadMedias(object : MediaCallback {
                override fun onMediasLoaded(medias: List<MediaItem>) {
                    // Toggle: if every item is selected, all revert to statusUnchecked; otherwise
                    // all become selected. Example: 2 of 3 selected gives 3 of 3, and the next
                    // call unselects all.
                    var allSelected = true
                    // An empty list leaves allSelected true, and the empty list is republished.
                    for (item in medias) {
                        if (item.status != item.statusChecked) {
                            allSelected = false
                            break
                        }
                    }
                    for (item in medias) {
                        if (allSelected) {
                            item.status = item.statusUnchecked
                        } else {
                            item.status = item.statusChecked
                        }
                    }
                    posts.setValue(medias)
                }
            })
        }
    }

    /**
     * Removes by id only the checked items when at least one item is unchecked, and calls clearAll
     * when every item is checked. Example: 3 items with 1 checked removes that one id; 3 checked
     * clears all. An empty list also reaches clearAll.
     */
    private class DeleteSelectedCallback : MediaCallback {
        override fun onMediasLoaded(medias: List<MediaItem>) {
            var hasUnselect = false
            val list = ArrayList<String>()
            for (item in medias) {
                if (item.status != item.statusChecked) {
                    hasUnselect = true
                } else {
                    list.add(item.id)
                }
            }
            if (hasUnselect) {
                MediaCache.getInstance().removeMedias(list)
            } else {
                MediaCache.getInstance().clearAll()
            }
        }
    }
}
