/*
 * Turns a pasted link into downloaded media through a small event-driven state machine.
 * onDownloadClick sends a URL event to dispatchEvent, which passes it to the handler for the
 * private state. A cache hit is published at once; otherwise fetchMediaInfo (and fetchStory for
 * stories) resolves the post asynchronously and reports back to dispatchEvent with a media or
 * result event. A selected MediaItem is queued on the FileDownloader queue set, whose listener
 * reports progress and sends completion or failure back as events. URLs that arrive while busy
 * wait in pendingUrls and are resumed when a fetch ends in an Int result or a download finishes or
 * fails.
 */
package com.download.insta.save.history

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.download.insta.save.R
import com.download.insta.save.model.MediaItem
import com.download.insta.save.model.Session
import com.download.insta.save.model.repository.MediaCache
import com.download.insta.save.preview.PreviewActivity
import com.download.insta.util.InstagramHelper
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloader
import okhttp3.ResponseBody
import java.io.File
import java.util.ArrayList
import java.util.LinkedList
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every handler and callback here writes LiveData with setValue, which must run on the main
 * thread, so the public entry points must be called there too; Retrofit on Android delivers
 * enqueue callbacks on that thread.
 */
class DownloadViewModel : ViewModel() {

    /**
     * Read from the MediaCache singleton once at construction rather than created by this model.
     */
    val loginStateLiveData: MutableLiveData<Boolean> = MediaCache.getInstance().loginState
    /**
     * Media of the current result, kept so openPreview can launch the preview; it is set on cache
     * hits and on selection, and set to null on each error and login outcome.
     */
    private val selectedMedia = MutableLiveData<MediaItem?>()
    /**
     * Published screen phase, one of stateLoading, stateError, statePreview, stateSelecting or
     * stateDone, never a value of the private state field.
     */
    val stateLiveData = MutableLiveData<Int>()
    /**
     * Overall download percentage from computeProgress, set to 100 when the last file completes.
     */
    val progressLiveData = MutableLiveData<Int>()
    val mediaLiveData = MutableLiveData<MediaItem?>()
    /**
     * Set to true only when a fetch yields errorTooMany.
     */
    val tooManyRequestsLiveData = MutableLiveData<Boolean>()
    /**
     * Local path of the first downloaded file, or of the first file of a cached MediaItem on a
     * cache hit.
     */
    val imagePathLiveData = MutableLiveData<String>()
    /**
     * Carries string resource ids for one-off messages, not text.
     */
    val toastLiveData = MutableLiveData<Int>()
    /**
     * Private machine state, one of stateInitial, stateFetching, stateQueueing, stateResolving,
     * stateRetrying or stateUnused; dispatchEvent picks its handler from it.
     */
    private var state: Int = stateInitial
    /**
     * URLs that arrive while a fetch or download is in progress wait here, without duplicates. One
     * is taken after each finished or failed download, and after each fetch that ends in an error.
     */
    private val pendingUrls = LinkedList<String>()
    /**
     * Receives loginReasonSession, loginReasonError or loginReasonNetwork to tell observers why a
     * login is needed.
     */
    val resultLiveData = MutableLiveData<Int>()

    /**
     * Callbacks for the sequential download queue; each task's tag is the DownloadItem built in
     * enqueueDownloads, carrying its index, the file count, the save path and the MediaItem.
     */
    private val downloadListener: FileDownloadListener = object : DownloadListenerAdapter() {
        override fun completed(task: BaseDownloadTask?) {
            super.completed(task)
            val tag = task?.tag as DownloadListenerAdapter.DownloadItem
            // Every finished file is passed to scanMediaFile, not only the first or last.
            InstagramHelper.instance.scanMediaFile(task.path)
            // The first file's path is published as soon as it is saved, before later files of the
            // sequential queue have run.
            if (tag.isFirst()) {
                imagePathLiveData.setValue(tag.path)
            }
            // Only the last file's completion ends the download, moving the machine out of
            // stateQueueing through eventDownloadDone.
            if (tag.isLast()) {
                dispatchEvent(eventDownloadDone, tag.media!!)
            }
        }

        override fun error(task: BaseDownloadTask?, e: Throwable?) {
            super.error(task, e)
            InstagramHelper.instance.logDebug(e.toString())
            // The task passed here is not read; in the queueing state eventSubmit moves the
            // machine to stateResolving and starts the next pending URL.
            dispatchEvent(eventSubmit, task!!)
        }

        override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            super.progress(task, soFarBytes, totalBytes)
            val tag = task?.tag as DownloadListenerAdapter.DownloadItem
            // The DownloadItem's count and index make each file's bytes a slice of the overall
            // percentage; see computeProgress.
            val progress = computeProgress(tag.total, tag.index, soFarBytes, totalBytes)
            InstagramHelper.instance.logDebug("progress $progress  $soFarBytes,  $totalBytes")
            progressLiveData.setValue(progress)
        }
    }
    /**
     * One queue set serves every download of this model and always reports to downloadListener.
     */
    private val downloadManager = FileDownloadQueueSet(downloadListener)

    /**
     * These getters expose the private codes so observers can compare LiveData values against
     * them.
     */
    val errorLoginCode: Int
        get() = errorLogin

    val errorNotFoundCode: Int
        get() = errorNotFound

    val errorPrivateCode: Int
        get() = errorPrivate

    val errorNetworkCode: Int
        get() = errorNetwork

    val stateSelectingCode: Int
        get() = stateSelecting

    val statePreviewCode: Int
        get() = statePreview

    val stateDoneCode: Int
        get() = stateDone

    val stateLoadingCode: Int
        get() = stateLoading

    val stateErrorCode: Int
        get() = stateError

    val loginReasonErrorCode: Int
        get() = loginReasonError

    val loginReasonSessionCode: Int
        get() = loginReasonSession

    /**
     * Changes only the private state; nothing is published to observers.
     */
    private fun setState(state: Int) {
        this.state = state
    }

    /**
     * Looks up the post by the shortcode of url. On a hit it publishes what a finished download
     * would, including the path of the media's first URL, so a cached MediaItem needs a non-empty
     * urlList.
     */
    private fun loadFromCache(url: String): Boolean {
        val id = InstagramHelper.instance.extractShortcode(url)
        if (MediaCache.getInstance().contains(id)) {
            val media = MediaCache.getInstance().get(id)
            mediaLiveData.setValue(media)
            selectedMedia.setValue(media)
            stateLiveData.setValue(stateDone)
            // Uses the same dir + separator + fileNameForUrl formula as enqueueDownloads, so it
            // names the file a download would have saved.
            imagePathLiveData.setValue(InstagramHelper.instance.getDownloadDir() + File.separator + InstagramHelper.instance.fileNameForUrl(media!!.urlList[0]))
            toastLiveData.setValue(R.string.restored_from_local)
            return true
        } else {
            return false
        }
    }

    /**
     * Builds one task per URL. Tag index i and count size drive isFirst, isLast and
     * computeProgress for that file.
     */
    private fun enqueueDownloads(item: MediaItem) {
        val urlList = item.urlList
        val list = ArrayList<BaseDownloadTask>()
        // With a null list no task is built, and the queue is started with an empty list.
        if (null != urlList) {
            val length = urlList.size
            for (i in 0 until length) {
                val path = InstagramHelper.instance.getDownloadDir() + File.separator +  InstagramHelper.instance.fileNameForUrl(urlList[i])
                InstagramHelper.instance.logDebug(path)
                val builder = FileDownloader.getImpl()
                        .create(urlList[i])
                builder.setPath(path)
                builder.setTag(DownloadListenerAdapter.DownloadItem(i, urlList.size, path, item))
                list.add(builder)
            }
        }
        // Each task may be retried once automatically before the listener's error callback is
        // reached.
        downloadManager.setAutoRetryTimes(1)
        // Files run one after another, so the index order matches the order in which progress
        // advances.
        downloadManager.downloadSequentially(list)
        downloadManager.start()
    }

    /**
     * Every outcome returns through dispatchEvent while the machine is in stateFetching.
     */
    private fun fetchMediaInfo(url: String) {

        // With no cookie stored getCookie gives "", so the request goes out without a session.
        val cookie = InstagramHelper.instance.getCookie()!!
        InstagramHelper.instance.logDebug("getcookie")
        val call = MediaCache.getInstance().webservice.fetchPage(cookie,url)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Reading the body consumes it. Retrofit gives a null body for error statuses, and
                // a null body is treated as not found.
                val html = response.body()?.string()
                if (html != null) {
                    try {
                        val media = InstagramHelper.instance.parseMediaFromHtml(html)
                        // A page that parses to no media counts as not found; an exception thrown
                        // while parsing counts as errorPrivate.
                        if (media == null) {
                            dispatchEvent(eventResult, errorNotFound)
                        } else {
                            // likes is compared with the type markers. Each match maps to a
                            // result code, except the stories (reel) marker, which becomes a
                            // Session carrying the user id and link for fetchStory.
                            if (media.likes == media.typePrivateProfile) {
                                dispatchEvent(eventResult, errorLoginCode)
                            } else if (media.likes == media.typeLoginPage) {
                                dispatchEvent(eventResult, errorNetworkCode)
                            } else if (media.likes == media.typePublicProfile) {
                                dispatchEvent(eventResult, getErrorTooManyCode())
                            } else if (media.likes == media.typeReel) {
                                val session = Session()
                                session.userId = media.username
                                session.url = url
                                dispatchEvent(eventResult, session)
                            } else {
                                dispatchEvent(eventMediaSelected, media)
                            }
                        }
                    } catch (e: Exception) {
                        // This also catches exceptions thrown by the handlers reached through
                        // dispatchEvent above, which are then reported as errorPrivate.
                        dispatchEvent(eventResult, errorPrivate)
                    }
                } else {
                    dispatchEvent(eventResult, errorNotFound)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                t.printStackTrace()
                // Transport failures such as no connection or a timeout are reported the same way
                // as a private post.
                dispatchEvent(eventResult, errorPrivate)
            }
        })
    }

    /**
     * Called from handleFetchingState with a Session only when a cookie is stored. The state stays
     * stateFetching, so this method's result returns to the same handler.
     */
    private fun fetchStory(userId: String, url: String) {
        // userId is inserted into the already percent-encoded variables parameter without encoding
        // of its own.
        val requestURL = "graphql/query/?query_hash=52a36e788a02a3c612742ed5146f1676&variables=%7B%22reel_ids%22%3A%5B%22"+userId+"%22%5D%2C%22tag_names%22%3A%5B%5D%2C%22location_ids%22%3A%5B%5D%2C%22highlight_reel_ids%22%3A%5B%5D%2C%22precomposed_overlay%22%3Atrue%2C%22show_story_viewer_list%22%3Atrue%2C%22story_viewer_fetch_count%22%3A50%2C%22story_viewer_cursor%22%3A%22%22%2C%22stories_video_dash_manifest%22%3Afalse%7D"
        InstagramHelper.instance.logDebug("storyId " + url)
        val call = MediaCache.getInstance().webservice.fetchPage(InstagramHelper.instance.getCookie()!!,requestURL)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                try {
                    val src = response.body()?.string()
                    InstagramHelper.instance.logDebug(src)
                    // A null body, or a missing data, reels_media, user or items field, throws
                    // here or below and is caught as errorPrivate.
                    val jsonObject = JSONObject(src)
                    val data = jsonObject.optJSONObject("data")
                    val reelsArray = data.optJSONArray("reels_media")
                    if(reelsArray.length() == 0){
                        dispatchEvent(eventResult, errorNotFound)
                    }else {
                        val reel = reelsArray.getJSONObject(0)
                        val userPic = reel.optJSONObject("user").optString("profile_pic_url")
                        val userName = reel.optJSONObject("user").optString("username")
                        InstagramHelper.instance.logDebug(userPic)
                        InstagramHelper.instance.logDebug(userName)
                        val itemsArray = reel.optJSONArray("items")
                        // This holds the last index, or -1 with no items. In that case the loop is
                        // skipped and storyItem stays null, so the !! below throws into the catch.
                        val lastIndex = itemsArray.length() - 1
                        var storyItem: JSONObject? = null
                        var storyId = ""
                        // Picks the item whose id appears in the story link, else the last one
                        if (lastIndex >= 0) {
                            for (i in 0..lastIndex) {
                                storyItem = itemsArray.optJSONObject(i)
                                storyId = storyItem?.optString("id")!!
                                if (url.contains(storyId)) {
                                    InstagramHelper.instance.logDebug(url)
                                    break
                                }
                            }
                        }
                        val mediaUrl: String
                        // get throws when __typename is missing, which also ends in the catch.
                        if (storyItem?.get("__typename") == "GraphStoryVideo") {
                            val videoResources = storyItem?.optJSONArray("video_resources")
                            // With more than one video resource the second is used; otherwise the
                            // first.
                            mediaUrl = if (videoResources!!.length() > 1) {
                                videoResources.optJSONObject(1).optString("src")
                            } else {
                                videoResources.optJSONObject(0).optString("src")
                            }
                        } else {
                            mediaUrl = storyItem!!.optString("display_url")
                        }
                        val story = MediaItem()
                        // For example, userName abc and storyId 123 give stories/abc/123; when no
                        // item matches the link, storyId is the last item's id.
                        val postId = "stories/${userName}/"+storyId
                        story.id = postId
                        story.username = userName
                        story.caption = ""
                        story.thumbnail = userPic
                        // Timestamp is in Unix seconds.
                        story.timestamp = (System.currentTimeMillis() / 1000L)
                        story.fileName = mediaUrl
                        InstagramHelper.instance.logDebug("media " + mediaUrl)
                        InstagramHelper.instance.logDebug("post " + story.id)
                        dispatchEvent(eventMediaSelected, story)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    dispatchEvent(eventResult, errorPrivate)
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                t.printStackTrace()
                dispatchEvent(eventResult, errorPrivate)
            }
        })
    }

    /**
     * The resolving, retrying and initial handlers share the same logic: only eventUrl is handled,
     * and any other event in these states is dropped.
     */
    private fun handleResolvingState(event: Int, data: Any?) {
        if (event == eventUrl) {
            val url = data as String
            if (loadFromCache(url)) {
                // A cache hit needs no network, so the machine goes straight to stateRetrying,
                // which accepts the next URL.
                setState(stateRetrying)
            } else {
                setState(stateFetching)
                stateLiveData.setValue(stateLoading)
                fetchMediaInfo(url)
            }
        }
    }

    /**
     * Entered after a cache hit or a finished download.
     */
    private fun handleRetryingState(event: Int, data: Any?) {
        if (event == eventUrl) {
            val url = data as String
            if (loadFromCache(url)) {
                setState(stateRetrying)
            } else {
                setState(stateFetching)
                stateLiveData.setValue(stateLoading)
                fetchMediaInfo(url)
            }
        }
    }

    /**
     * Active while files download: new URLs wait, eventSubmit comes from a failed download, and
     * eventDownloadDone comes from the last completed file.
     */
    private fun handleQueueingState(event: Int, data: Any?) {
        if (event == eventUrl) {
            addPendingUrl(data as String)
        } else if (event == eventSubmit) {
            stateLiveData.setValue(stateSelecting)
            setState(stateResolving)
            if (!pendingUrls.isEmpty()) {
                dispatchEvent(eventUrl, pendingUrls.removeFirst())
            }
        } else if (event == eventDownloadDone) {
            setState(stateRetrying)
            // Only finished downloads are added to the cache, which is what later cache hits in
            // loadFromCache find.
            MediaCache.getInstance().addMedia(data as MediaItem)
            stateLiveData.setValue(stateDone)
            progressLiveData.setValue(100)
            InstagramHelper.instance.clearInstagramClipboard()
            if (!pendingUrls.isEmpty()) {
                dispatchEvent(eventUrl, pendingUrls.removeFirst())
            }
        }
    }

    private fun handleInitialState(event: Int, data: Any?) {
        if (event == eventUrl) {
            val url = data as String
            if (loadFromCache(url)) {
                setState(stateRetrying)
            } else {
                setState(stateFetching)
                stateLiveData.setValue(stateLoading)
                fetchMediaInfo(url)
            }
        }
    }

    /**
     * Waits for fetch outcomes: eventMediaSelected starts the downloads, and eventResult carries
     * either a Session or an Int code.
     */
    private fun handleFetchingState(event: Int, data: Any?) {
        if (event == eventUrl) {
            addPendingUrl(data as String)
        } else if (event == eventMediaSelected) {
            val media = data as MediaItem
            selectedMedia.setValue(media)
            mediaLiveData.setValue(media)
            stateLiveData.setValue(statePreview)
            setState(stateQueueing)
            enqueueDownloads(media)
        } else if (event == eventResult) {
            // A Session that needs login clears the cookie; an empty cookie also sends the user to
            // login but clears nothing; otherwise the story is fetched and the state is kept.
            if (data is Session) {
                if (data.needsLogin()) {
                    selectedMedia.setValue(null)
                    resultLiveData.setValue(loginReasonSession)
                    InstagramHelper.instance.clearCookie()
                    setState(stateInitial)
                } else if (TextUtils.isEmpty(InstagramHelper.instance.getCookie())) {
                    selectedMedia.setValue(null)
                    resultLiveData.setValue(loginReasonSession)
                    setState(stateInitial)
                } else {
                    fetchStory(data.userId, data.url)
                }
            } else if (data is Int) {
                // errorPrivate, errorNotFound and errorTooMany publish stateError with a toast;
                // errorLogin and errorNetwork clear the cookie and ask for login instead.
                if (data == errorPrivate) {
                    stateLiveData.setValue(stateError)
                    toastLiveData.setValue(R.string.error_private)
                    selectedMedia.setValue(null)
                } else if (data == errorNotFound) {
                    stateLiveData.setValue(stateError)
                    toastLiveData.setValue(R.string.error_not_found)
                    selectedMedia.setValue(null)
                } else if (data == errorTooMany) {
                    stateLiveData.setValue(stateError)
                    toastLiveData.setValue(R.string.error_blocked)
                    tooManyRequestsLiveData.setValue(true)
                    selectedMedia.setValue(null)
                } else if (data == errorLogin) {
                    InstagramHelper.instance.clearCookie()
                    resultLiveData.setValue(loginReasonError)
                    selectedMedia.setValue(null)
                    setState(stateInitial)
                } else if (data == errorNetwork) {
                    InstagramHelper.instance.clearCookie()
                    resultLiveData.setValue(loginReasonNetwork)
                    selectedMedia.setValue(null)
                    setState(stateInitial)
                }
                // Each Int result, including a code not matched above, returns the machine to
                // stateInitial.
                setState(stateInitial)
            }
            // A result that ends the fetch lets the next pending URL start its own lookup.
            if (state == stateInitial && !pendingUrls.isEmpty()) {
                dispatchEvent(eventUrl, pendingUrls.removeFirst())
            }
        }
    }

    /**
     * In stateUnused every event is ignored.
     */
    private fun handleUnusedState(event: Int, data: Any?) {
    }

    // Overall percentage: every file gets an equal share of 100. A file of unknown length
    // (totalBytes 0 or less) adds nothing of its share until it is done.
    private fun computeProgress(total: Int, index: Int, soFarBytes: Int, totalBytes: Int): Int {
        // Example with 3 files, index 1, 50 of 100 bytes: step is 33.33, and 1*33 + 0.5*33.33 =
        // 49.67, which gives 49. Finished files count the truncated step, so the last file tops
        // out at 99 until the completion sets 100.
        val step = 100.0 / total
        val part = if (totalBytes > 0) soFarBytes.toDouble() / totalBytes else 0.0
        return (index * step.toInt() + part * step).toInt()
    }

    // Routes an event to the handler of the current state
    private fun dispatchEvent(event: Int, data: Any?) {
        // Handlers may call dispatchEvent again after setState, so the nested call is routed by
        // the new state, as when pendingUrls is drained after stateInitial.
        if (state == stateInitial) {
            handleInitialState(event, data)
        } else if (state == stateFetching) {
            handleFetchingState(event, data)
        } else if (state == stateUnused) {
            handleUnusedState(event, data)
        } else if (state == stateQueueing) {
            handleQueueingState(event, data)
        } else if (state == stateResolving) {
            handleResolvingState(event, data)
        } else if (state == stateRetrying) {
            handleRetryingState(event, data)
        }
    }

    /**
     * Extracts the post link from [url] and submits it; shows a toast if none is found.
     */
    fun onDownloadClick(url: String) {
        // An empty result from getPathFromUrl means the text holds no post link, so nothing enters
        // the state machine.
        val post = InstagramHelper.instance.getPathFromUrl(url)
        if (!TextUtils.isEmpty(post)) {
            dispatchEvent(eventUrl, post)
        } else {
            toastLiveData.setValue(R.string.error_no_post_link)
        }
    }

    fun getErrorTooManyCode(): Int {
        return errorTooMany
    }

    fun reset() {
    }

    fun release() {
    }

    /**
     * Acts only when stateLiveData shows stateDone and a media is selected, and passes the media
     * id under the key post.
     */
    fun openPreview(fragment: Fragment) {
        if (stateLiveData.value == stateDone && null != selectedMedia.value) {
            val media = selectedMedia.value
            val intent = Intent(fragment.activity, PreviewActivity::class.java)
            val bundle = Bundle()
            bundle.putString("post", media?.id)
            intent.putExtras(bundle)
            fragment.activity?.startActivity(intent)
        }
    }

    /**
     * Behaves exactly like openPreview.
     */
    fun onPreviewClick(fragment: Fragment) {
        openPreview(fragment)
    }

    /**
     * The toast is shown on every call, even when the URL is already waiting.
     */
    private fun addPendingUrl(url: String) {
        toastLiveData.setValue(R.string.pending_download)
        if (!pendingUrls.contains(url)) {
            pendingUrls.addLast(url)
        }
    }

    companion object {
        /**
         * Internal states and published phases are separate sets that share values: stateQueueing
         * equals stateError and stateRetrying equals statePreview, so they are told apart only by
         * whether they sit in state or in stateLiveData.
         */
        private val stateUnused = 11
        private val stateDone = 7
        private val stateError = 2
        private val stateFetching = 1
        private val statePreview = 4
        private val stateQueueing = 2
        private val stateInitial = 0
        private val stateRetrying = 4
        private val stateResolving = 3
        private val stateLoading = 1
        private val stateSelecting = 6

        /**
         * The data type depends on the event: eventUrl carries a String, eventMediaSelected and
         * eventDownloadDone a MediaItem, eventResult an Int or a Session, and eventSubmit a task
         * that is not read.
         */
        private val eventResult = 3
        private val eventDownloadDone = 5
        private val eventSubmit = 4
        private val eventMediaSelected = 2

        private val eventUrl = 1

        /**
         * Negative codes sent with eventResult: errorLogin and errorNetwork lead to a login
         * request, and the others lead to stateError.
         */
        private val errorLogin = -1
        private val errorNotFound = -2
        private val errorPrivate = -3
        private val errorTooMany = -5
        private val errorNetwork = -6

        /**
         * Values published on resultLiveData.
         */
        private val loginReasonSession = 1
        private val loginReasonError = 2
        private val loginReasonNetwork = 3

        var lastUrl = ""
    }

}
