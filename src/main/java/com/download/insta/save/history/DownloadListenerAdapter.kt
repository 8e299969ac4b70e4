/*
 * Gives FileDownloadListener empty bodies for all six callbacks it overrides, so subclasses
 * override only the events they need. The nested DownloadItem ties one media item and its path to
 * a position in a batch of total downloads.
 */
package com.download.insta.save.history

import com.download.insta.save.model.MediaItem
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener

open class DownloadListenerAdapter : FileDownloadListener() {

    override fun warn(task: BaseDownloadTask?) {
    }

    override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
    }

    override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
    }

    override fun completed(task: BaseDownloadTask?) {
    }

    override fun error(task: BaseDownloadTask?, e: Throwable?) {
    }

    override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
    }

    /**
     * 保存下载项信息
     */
    class DownloadItem(val index: Int, val total: Int, val path: String, val media: MediaItem) {

        private val title: String? = ""

        fun isFirst(): Boolean {
            return index == 0
        }

        /**
         * With total 3, index 2 is last; index 0 is both first and last only when total is 1.
         */
        fun isLast(): Boolean {
            return index == total - 1
        }
    }
}
