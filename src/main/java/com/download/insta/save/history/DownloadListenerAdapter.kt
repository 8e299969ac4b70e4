package com.download.insta.save.history

import com.download.insta.save.model.MediaItem
import d.c.a.a
import d.c.a.i

/**
 * Every override is empty, so subclasses override only the ones they need.
 */
open class DownloadListenerAdapter : i() {

    override fun k(task: a) {
    }

    override fun g(task: a, soFarBytes: Int, totalBytes: Int) {
    }

    override fun h(task: a?, soFarBytes: Int, totalBytes: Int) {
    }

    override fun b(task: a) {
    }

    override fun d(task: a, e: Throwable) {
    }

    override fun f(task: a, soFarBytes: Int, totalBytes: Int) {
    }

    /**
     * 保存下载项信息
     */
    class DownloadItem(val index: Int, val total: Int, val path: String, val media: MediaItem) {

        private val title: String? = ""

        /**
         * index runs from 0 to total - 1. With total 1, both isFirst and isLast are true.
         */
        fun isFirst(): Boolean {
            return index == 0
        }

        fun isLast(): Boolean {
            return index == total - 1
        }
    }
}
