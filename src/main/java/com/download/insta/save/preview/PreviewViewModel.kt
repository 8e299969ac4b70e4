package com.download.insta.save.preview

import androidx.lifecycle.ViewModel
import com.download.insta.save.model.MediaItem
import com.download.insta.save.model.repository.MediaCache

class PreviewViewModel : ViewModel() {

    /**
     * id is the "post" extra's value. Callers must handle a null result.
     */
    fun loadPost(id: String): MediaItem? {
        return MediaCache.getInstance().get(id)
    }
}
