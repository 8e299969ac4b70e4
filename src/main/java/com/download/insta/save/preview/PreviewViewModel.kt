package com.download.insta.save.preview

import androidx.lifecycle.ViewModel
import com.download.insta.save.model.MediaItem
import com.download.insta.save.model.repository.MediaCache

class PreviewViewModel : ViewModel() {

    /**
     * pos is the "post" extra's value. Callers must handle a null result.
     */
    fun loadPost(pos: String): MediaItem? {
        return MediaCache.getInstance().get(pos)
    }
}
