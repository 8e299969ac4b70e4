/*
 * Drives the home screen where a link is pasted, typed or handed over by MainActivity, then loaded
 * and downloaded. Input reaches loadUrl either through processSharedUrl or through the download
 * button. processSharedUrl handles clipboard text, shared text and the retry after login. loadUrl
 * stores the link in DownloadViewModel.lastUrl and passes it to the view model. The view model
 * replies through LiveData streams whose observers, registered in onActivityCreated, switch
 * between the analysing dialog, preview card, progress ring and login sheet. Views bound in
 * onCreateView must exist before those observers and listeners run.
 */
package com.download.insta.save.history

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.dinuscxj.progressbar.CircleProgressBar
import com.download.insta.save.LoginActivity
import com.download.insta.save.MainActivity
import com.download.insta.save.R
import com.download.insta.save.model.MediaItem
import com.download.insta.util.InstagramHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.module.common.admob.TemplateStyles
import com.module.common.admob.TemplateView

import app.rate.prefs.RatePrefs

import java.io.File

class HomeFragment : Fragment() {

    /**
     * Main-looper handler used to defer auto-load, paste handling, the login retry and the help
     * check until the current callback has returned, so they still run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var contentText: TextView //内容
    private lateinit var authorText: TextView //作者
    /**
     * Created lazily by showProgressDialog and nulled by dismissProgressDialog, so null means no
     * dialog is open or cached.
     */
    private var progressDialog: ProgressDialog? = null
    private lateinit var previewPic: ImageView //预览
    private lateinit var authorPic: ImageView //作者头像
    private lateinit var progressGroup: LinearLayout //下载进度条
    private lateinit var multiIcon: ImageView // 图集
    private lateinit var playIcon: RelativeLayout // 视频
    private lateinit var imgGroup: CardView //预览视图
    private lateinit var detailLayout: LinearLayout // 详情布局
    private lateinit var downloadButton: CardView //下载按钮
    private lateinit var pasteButton: CardView // 粘贴按钮
    private lateinit var editText: EditText //输入框

    private lateinit var progressBar: CircleProgressBar

    private lateinit var templateView: TemplateView


    private lateinit var viewModel: DownloadViewModel

    /**
     * Mirrors the stored "help" preference once showHelpView has read it; hideHelp writes the
     * preference and hides the card only while this is true.
     */
    private var helpShown = false
    /**
     * When false, loadAd returns before building any ad request.
     */
    private var adsEnabled = true
    private lateinit var helpView: View
    /**
     * Set when the login screen returns so the next onResume skips the clipboard and shared-link
     * auto-load once; onResume clears it again.
     */
    private var skipAutoLoad: Boolean = false

    /**
     * Fills the input and starts loading only when MainActivity reports permission and the text
     * passes InstagramHelper.isInstagramUrl; empty or other text is ignored without a toast,
     * unlike loadUrl. The cast means the fragment must be hosted by MainActivity.
     */
    private fun processSharedUrl(clipboardText: String) {
        if (TextUtils.isEmpty(clipboardText)) return
        val mainActivity = activity as MainActivity
        if (mainActivity.isPermissionGranted) {
            if (InstagramHelper.isInstagramUrl(clipboardText)) {
                //正确的url
                editText.setText(clipboardText)
                editText.setTextColor(resources.getColor(R.color.black))
                editText.clearFocus()

                (activity as MainActivity).returnToFirstPage()

                loadUrl(clipboardText)
            }
        }
    }


    /**
     * Checks the link again because the download button reaches here without going through
     * processSharedUrl; rejected text produces a toast instead of a request.
     */
    private fun loadUrl(url: String) {
        if (InstagramHelper.isInstagramUrl(url)) {
            // Remembered so the same URL, typed, pasted or shared, can be retried after the login
            // screen returns.
            DownloadViewModel.lastUrl = url
            viewModel.onDownloadClick(url)
        } else {
            Toast.makeText(context, R.string.tip_paste_legal_url, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Nulling the field makes the next showProgressDialog build a new dialog; with no dialog open,
     * only the field is cleared.
     */
    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Uses INVISIBLE rather than GONE, so the ring's group keeps its layout space.
     */
    private fun resetProgressBar() {
        progressBar.progress = 0
        progressGroup.visibility = View.INVISIBLE
    }

    /**
     * Writes help=false so showHelpView will not reveal the card on later launches, then hides it.
     */
    private fun hideHelp() {
        if (helpShown) {
            RatePrefs.putBoolean(context!!, "help", false)
            requireView().findViewById<View>(R.id.help_cardview).visibility = View.GONE
            helpShown = false
        }
    }

    /**
     * Requests one native ad per call. When it loads, the card and template are made visible,
     * given a white background style and bound to the ad. Any exception while touching the views,
     * including requireView throwing once the view is gone, is swallowed.
     */
    private fun loadAd() {
        if (!adsEnabled) return
        val builder = AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
        builder.forUnifiedNativeAd { unifiedNativeAd ->
            InstagramHelper.logDebug("onUnifiedNativeAdLoaded")

            try {
                //new Ad style
                val styles = TemplateStyles.Builder().apply {
                    withMainBackgroundColor(ColorDrawable(Color.WHITE))
                }.build()

                requireView().findViewById<CardView>(R.id.template_cardview).visibility = View.VISIBLE
                requireView().findViewById<TemplateView>(R.id.my_template).visibility = View.VISIBLE
                requireView().findViewById<TemplateView>(R.id.my_template).setStyles(styles)
                requireView().findViewById<TemplateView>(R.id.my_template).setNativeAd(unifiedNativeAd)

            } catch (ex: Exception) {

            }
        }
        // Load failures go to AdErrorListener, which does nothing, so the template stays as
        // onCreateView left it.
        builder.withAdListener(AdErrorListener())
        builder.withNativeAdOptions(NativeAdOptions.Builder().build())
        val adLoader = builder.build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Returns the preview card to a blank state: grey placeholder image, zero progress, hidden
     * card and badges, empty caption and author line. Runs when loading starts and when the login
     * state changes.
     */
    private fun resetPreviewViews() {
        val shape = ColorDrawable(Color.parseColor("#ff979797"))
        Glide.with(this).load(shape).into(previewPic)
        progressBar.progress = 0
        imgGroup.visibility = View.GONE
        multiIcon.visibility = View.INVISIBLE
        playIcon.visibility = View.INVISIBLE
        contentText.text = ""
        authorText.text = ""
    }

    /**
     * Reuses the cached dialog if one exists. It cannot be cancelled, so it stays until
     * dismissProgressDialog runs on the error, preview or login-sheet path. Exceptions from
     * creating or showing it are swallowed.
     */
    private fun showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = ProgressDialog(context)
                progressDialog!!.setCancelable(false)
                progressDialog!!.setMessage(getString(R.string.progress_analyzing))
            }
            progressDialog!!.show()
        } catch (e: Exception) {

        }
    }

    /**
     * Used for the too-many-requests state: clears progress, shows the blocked-host toast and
     * hides the preview card while keeping its space.
     */
    private fun showErrorState() {
        resetProgressBar()
        Toast.makeText(context, R.string.blocked_host, Toast.LENGTH_SHORT)
            .show()
        imgGroup.visibility = View.INVISIBLE
    }

    private fun showProgressLayout() {
        progressGroup.visibility = View.VISIBLE
    }

    /**
     * Reads the "help" flag, which defaults to true on first run, and shows the help card while it
     * is set; hideHelp clears it after a finished download.
     */
    private fun showHelpView() {
        try {
            helpShown = RatePrefs.getBoolean(context!!, "help", true)
            if (helpShown) {
                helpView.visibility = View.VISIBLE
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Entered on the loading state: opens the analysing dialog and clears the previous result
     * behind it.
     */
    private fun startLoadingState() {
        showProgressDialog()
        resetPreviewViews()
    }

    /**
     * Builds a bottom sheet asking for login and titles it by code. loginReasonErrorCode gives the
     * invalid-cookie text, loginReasonSessionCode gives login-required, and any other code gives a
     * generic tip. It returns early when the activity is null or finishing, and it dismisses the
     * progress dialog first so the two do not stack.
     */
    private fun showLoginDialog(errorCode: Int) {
        val baseActivity = activity ?: return
        if (baseActivity.isFinishing) return
        dismissProgressDialog()
        InstagramHelper.logDebug("showLoginDialog")
        val animDialog = Dialog(
            baseActivity, R.style.BottomDialog
        )
        val view = LayoutInflater.from(context).inflate(
            R.layout.dialog_normal, null
        )
        val loginButton = view.findViewById<Button>(R.id.login_btn)
        val titleTv = view.findViewById<TextView>(R.id.title_tv)
        if (errorCode == viewModel.loginReasonErrorCode) {
            titleTv.setText(R.string.error_cookie_invalid)
        } else if (errorCode == viewModel.loginReasonSessionCode) {
            titleTv.setText(R.string.error_login_required)
        } else {
            titleTv.setText(R.string.text_tip_login2)
        }
        animDialog.setContentView(view)
        // The inflated root only gets layout params once setContentView attaches it, so this step
        // must follow that call; setting width to the screen width makes the sheet span the
        // display.
        val layoutParams = view.layoutParams
        layoutParams.width = resources.displayMetrics.widthPixels
        view.layoutParams = layoutParams
        animDialog.window!!.setGravity(Gravity.BOTTOM)
        animDialog.window!!.setWindowAnimations(R.style.UpDown)
        // Taps outside do nothing; the back key is handled by BackKeyDismissListener instead.
        animDialog.setCancelable(false)
        animDialog.show()
        animDialog.setOnKeyListener(BackKeyDismissListener(animDialog))
        //Open login screen.
        loginButton.setOnClickListener {
            animDialog.dismiss()
            val intent = Intent(context, LoginActivity::class.java)
            // Request code 123 is matched in onActivityResult to replay the last link after login.
            startActivityForResult(intent, 123)
        }
    }

    private fun hideImage() {
        imgGroup.visibility = View.GONE
    }

    /**
     * Runs on the done state: clears progress, retires the help card for good, sets
     * MainActivity.adsEnabled, asks MainActivity to show the tab badge and shows a long toast.
     */
    private fun finishDownload() {
        resetProgressBar()
        hideHelp()
        (activity as MainActivity).adsEnabled = true
        (activity as MainActivity).setTabBadgeVisible(true)
        Toast.makeText(context, R.string.tip_download_complete2, Toast.LENGTH_LONG).show()
    }

    /**
     * Every resume requests an ad. If permission is granted and this is not the resume right after
     * login, it checks for a link 100 ms later. A link in MainActivity.url takes priority;
     * otherwise the clipboard is read. Exceptions are sent to Crashlytics rather than crashing.
     */
    override fun onResume() {
        super.onResume()
        loadAd()
        InstagramHelper.logDebug(" onResume")

        val mainActivity = activity as MainActivity
        if (!mainActivity.isPermissionGranted) return

        if (skipAutoLoad) {
            skipAutoLoad = false
            return
        }
        handler.postDelayed(object : Runnable {
            override fun run() {
                try {
                    val activity = this@HomeFragment.activity as MainActivity
                    val refreshLink: String? = activity.url

                    if (!TextUtils.isEmpty(refreshLink)) {
                        //从 分享页面跳入

                        InstagramHelper.logDebug("share autoLoad   $refreshLink")

                        // Cleared before processing so a later resume does not load the same
                        // shared link again.
                        activity.url = ""
                        processSharedUrl(refreshLink!!)
                        return
                    } else {
                        val clipboardText = InstagramHelper.getClipboardText(context!!)

                        InstagramHelper.logDebug(" paste   autoLoad $clipboardText")

                        processSharedUrl(clipboardText)
                    }
                } catch (ex: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }
            }
        }, 100)
    }

    /**
     * Calls release on the view model at every stop, not only when the fragment is destroyed.
     */
    override fun onStop() {
        super.onStop()
        viewModel.release()
    }

    /**
     * Gets the fragment-scoped view model, resets it and registers observers with the fragment as
     * lifecycle owner. onCreateView runs earlier, so the lateinit views are bound by the time any
     * observer fires.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DownloadViewModel::class.java)
        viewModel.reset()

        // State codes map to screens. Loading shows the dialog and clears the preview. Error
        // closes the dialog and hides the card. Preview closes it and shows the ring. Too-many
        // shows the blocked toast. Done finishes the download. Null or unknown codes are ignored.
        viewModel.stateLiveData.observe(this, Observer { state ->
            if (state != null && state == viewModel.stateLoadingCode) {
                startLoadingState()
            } else if (state != null && state == viewModel.stateErrorCode) {
                dismissProgressDialog()
                hideImage()
            } else if (state != null && state == viewModel.statePreviewCode) {
                dismissProgressDialog()
                showProgressLayout()
            } else if (state != null && state == viewModel.getErrorTooManyCode()) {
                showErrorState()
            } else if (state != null && state == viewModel.stateDoneCode) {
                finishDownload()
            }
        })
        // Turns the input text red when requests are rate-limited, the same colour used for a
        // rejected paste.
        viewModel.tooManyRequestsLiveData.observe(this, Observer {
            editText.setTextColor(Color.parseColor("#ff0000"))
        })
        // Fills the card from the parsed item: highlighted caption, displayUrl in the author line
        // and thumbnail in the avatar. The multi badge shows only when urlList has more than one
        // entry, so 3 urls show it and 1 hides it.
        viewModel.mediaLiveData.observe(this, Observer { mediaItem: MediaItem? ->
            if (mediaItem == null) return@Observer
            imgGroup.visibility = View.VISIBLE
            //内容视图
            if (!TextUtils.isEmpty(mediaItem.caption)) {
                contentText.text = InstagramHelper.highlightHashtags(mediaItem.caption)
                InstagramHelper.extractHashtags(mediaItem.caption)
            }

            if (!TextUtils.isEmpty(mediaItem.displayUrl)) authorText.text = mediaItem.displayUrl

            //头像视图
            if (!TextUtils.isEmpty(mediaItem.thumbnail)) Glide.with(this).load(
                mediaItem.thumbnail
            ).into(authorPic)

            //是否是图集
            if (mediaItem.urlList.size > 1) {
                multiIcon.visibility = View.VISIBLE
            } else {
                multiIcon.visibility = View.INVISIBLE
            }
        })
        // Shows the saved file in the preview only if it exists on disk. A path ending in .mp4
        // also reveals the play badge, which resetPreviewViews hides again.
        viewModel.imagePathLiveData.observe(this, Observer { path ->
            if (!TextUtils.isEmpty(path)) {
                imgGroup.visibility = View.VISIBLE
                val imgFile = File(path)
                if (imgFile.exists()) {
                    Glide.with(this).load(imgFile).into(previewPic)
                }
                if (path.endsWith(".mp4")) playIcon.visibility = View.VISIBLE
            }
        })
        viewModel.loginStateLiveData.observe(this, Observer {
            resetPreviewViews()
        })
        viewModel.toastLiveData.observe(this, Observer { stringId ->
            Toast.makeText(
                context,
                stringId,
                Toast.LENGTH_SHORT
            ).show()
        })
        viewModel.progressLiveData.observe(this, Observer { progress -> progressBar.progress = progress })
        // Every result code opens the login sheet; showLoginDialog picks the title from the code.
        viewModel.resultLiveData.observe(this, Observer { resultCode -> showLoginDialog(resultCode) })

        detailLayout.setOnClickListener { viewModel.openPreview(this@HomeFragment) }
        previewPic.setOnClickListener { viewModel.openPreview(this@HomeFragment) }
        playIcon.setOnClickListener { viewModel.onPreviewClick(this@HomeFragment) }

        // Always copies the clipboard into the input. A valid link turns the text black and is
        // processed on the next main-loop pass, after the setText below has run. Other text turns
        // red and is not loaded.
        pasteButton.setOnClickListener {
            val clipboardText = InstagramHelper.getClipboardText(context!!)
            if (TextUtils.isEmpty(clipboardText)) {
                Toast.makeText(
                    context,
                    R.string.settings_clipboard_entry_invalid,
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else {

                if (InstagramHelper.isInstagramUrl(clipboardText)) {
                    editText.setTextColor(resources.getColor(R.color.black))
                    handler.post(object : Runnable {
                        override fun run() {
                            processSharedUrl(clipboardText)
                        }

                    })
                } else {
                    editText.setTextColor(Color.parseColor("#ff0000"))
                }
                editText.setText(clipboardText)
                editText.clearFocus()
            }
        }

        // Submits whatever was typed and leaves validation to loadUrl; an empty field gets the
        // same toast as an invalid link.
        downloadButton.setOnClickListener { v ->
            val inputUrl = editText.text.toString()
            InstagramHelper.logDebug("paste   $inputUrl")
            if (!TextUtils.isEmpty(inputUrl)) {
                loadUrl(inputUrl)
            } else {
                Toast.makeText(context, R.string.tip_paste_legal_url, Toast.LENGTH_SHORT).show()
            }
        }
        // Formats the ring label as a percentage, for example progress 42 shows "42%".
        progressBar.setProgressFormatter(PercentFormatter())
        // Posted so the preference read and the help card update run after onActivityCreated
        // returns.
        handler.post {
            showHelpView()
        }


    }

    /**
     * Handles only request 123, the login screen. skipAutoLoad is set for any result so the
     * following onResume does not also read the clipboard. On RESULT_OK, lastUrl is replayed
     * through processSharedUrl, which rechecks permission and the link.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        InstagramHelper.logDebug(" onActivityResult")

        if (requestCode == 123) {
            skipAutoLoad = true
            //从登录页面返回
            if (resultCode == Activity.RESULT_OK) {
                handler.post(object : Runnable {
                    override fun run() {
                        // Re-submits the last URL recorded by loadUrl once login succeeds.
                        processSharedUrl(DownloadViewModel.lastUrl)
                    }
                })
            }
        }
    }

    /**
     * Binds every lateinit view before onActivityCreated wires observers and listeners; the ad
     * template starts invisible until loadAd receives an ad.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(
            R.layout.fragment_home, container, false
        )

        imgGroup = rootView.findViewById(R.id.img_cardview)
        contentText = rootView.findViewById(R.id.content)
        authorText = rootView.findViewById(R.id.profile_text)
        authorPic = rootView.findViewById(R.id.profile_img)
        downloadButton = rootView.findViewById(R.id.download)
        previewPic = rootView.findViewById(R.id.image)
        progressGroup = rootView.findViewById(R.id.progresslayout)
        playIcon = rootView.findViewById(R.id.ly_video)
        multiIcon = rootView.findViewById(R.id.multi_icon)
        detailLayout = rootView.findViewById(R.id.lv_detail)
        editText = rootView.findViewById(R.id.edittext)
        pasteButton = rootView.findViewById(R.id.paste)
        helpView = rootView.findViewById(R.id.help_cardview)
        templateView = rootView.findViewById(R.id.my_template)
        templateView.visibility = View.INVISIBLE // 先不显示

        progressBar = rootView.findViewById(R.id.circleprogressbar)
        return rootView
    }


    /**
     * The label uses progress alone and ignores max; with a max of 100, progress 42 reads "42%".
     */
    private class PercentFormatter : CircleProgressBar.ProgressFormatter {
        override fun format(progress: Int, max: Int): CharSequence {
            return "$progress%"
        }
    }

    /**
     * Passed to the ad loader; failures are received and left unhandled, so the next request
     * happens only on the next onResume.
     */
    private class AdErrorListener internal constructor() : AdListener() {

        override fun onAdFailedToLoad(errorCode: Int) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Closes the login sheet on the back key because the sheet itself cannot be cancelled;
     * returning true consumes back, and other keys fall through as false.
     */
    private class BackKeyDismissListener internal constructor(private val dialog: Dialog) : DialogInterface.OnKeyListener {

        override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.dialog.dismiss()
                return true
            }
            return false
        }
    }

    companion object {
        /**
         * Returns a new fragment with no arguments.
         */
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }
}
