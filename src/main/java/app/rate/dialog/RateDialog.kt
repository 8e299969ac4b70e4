/*
 * Shows a star-rating prompt and records the user's answer so it is not asked again. The
 * companion's rated and dismissed flags last for the process, while the rateok preference in
 * RatePrefs persists; shouldShowDialog reads both. The positive button, the bar layout and a
 * five-star change all go to rateApp, which opens the store; the negative button and cancel close
 * without rating. Every one of these paths saves rateok as true, and each also logs an event or
 * notifies a RateListener set through setListener.
 */
package app.rate.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import app.rate.prefs.RatePrefs
import app.rate.tracking.EventLogger
import com.download.insta.save.R
import com.download.insta.util.InstagramHelper

class RateDialog(context: Context) : AppCompatDialog(
    context, R.style.customdialog
), RatingBar.OnRatingBarChangeListener, View.OnClickListener {


    private var likeText: TextView? = null
    private var ratingBar: RatingBar? = null
    private var rateTextView: View? = null
    private var negativeButton: TextView? = null
    private var positiveButton: TextView? = null
    private var titleView: TextView? = null
    private var contentResId: Int = -1
    private var titleResId: Int = -1
    private var listener: RateListener? = null

    companion object {
        /**
         * Kept in the companion, so these flags are shared by every dialog instance and reset only
         * when the process restarts.
         */
        private var dismissed = false
        fun isRated(): Boolean {
            return rated
        }

        fun isDismissed(): Boolean {
            return dismissed
        }
        private var rated = false
        /**
         * Checks the in-memory flags first and then the saved rateok flag. A saved true is copied
         * into rated, so later calls return false without reading preferences.
         */
        fun shouldShowDialog(context: Context): Boolean {
            if (isDismissed()) return false
            if (isRated()) return false
            val ok: Boolean = RatePrefs.getBoolean(
                context,
                RatePrefs.getRateOkKey(), false
            )
            if (ok) {
                setRated(true)
                return false
            }
            return true
        }

        fun setRated(rated: Boolean) {
            Companion.rated = rated
        }
    }

    /**
     * Calls dismiss(), which does not go through cancel(), so onCancel is not fired here. Saving
     * rateok makes shouldShowDialog return false in later processes too, and the listener hears
     * onNotNow last.
     */
    private fun onNotNowClicked() {
        dismissed = true
        dismiss()
        RatePrefs.putBoolean(
            context, RatePrefs.getRateOkKey(), true
        )
        EventLogger.logEvent(context,context.packageName+"_no")
        if (listener != null) {
            listener!!.onNotNow()
        }
    }



    interface RateListener {
        fun onNotNow()
        fun onCancel()
    }

    /**
     * Sets rated before opening the store page for this app's package. It then saves rateok, logs
     * the "_ok" event and closes the dialog with dismiss(), so onCancel is not called.
     */
    private fun rateApp(fromUser: Boolean) {
        Log.i("RateDialog", "rate")
        rated = true
        InstagramHelper.openPlayStore(context,context.packageName)
        RatePrefs.putBoolean(
            context, RatePrefs.getRateOkKey(), true
        )
        EventLogger.logEvent(context,context.packageName+"_ok")
        dismiss()
    }

    /**
     * Reached by the back key, because touch-outside cancelling is turned off in onCreate.
     * Cancelling also saves rateok, so it stops later prompts just as rating does.
     */
    override fun cancel() {
        super.cancel()
        dismissed = true
        RatePrefs.putBoolean(
            context, RatePrefs.getRateOkKey(), true
        )
        listener?.onCancel()
    }

    fun setListener(listener: RateListener?) {
        this.listener = listener
    }

    /**
     * The rating bar is registered with this listener too, but its id matches neither branch, so
     * its clicks do nothing here.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.dialog_rating_button_positive -> rateApp(true)
            R.id.dialog_rating_button_negative -> onNotNowClicked()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_rating)

        ratingBar = findViewById(R.id.dialog_rating_rating_bar)
        ratingBar?.onRatingBarChangeListener = this
        // Indicator mode stops touches from changing the stars; tapping the surrounding layout is
        // what starts rating.
        ratingBar?.setIsIndicator(true)
        val layout = findViewById<RelativeLayout>(R.id.rate_bar_layout)
        layout?.setOnClickListener{rateApp(true)}
        setCanceledOnTouchOutside(false)
        negativeButton = findViewById(R.id.dialog_rating_button_negative)
        positiveButton = findViewById(R.id.dialog_rating_button_positive)
        likeText = findViewById(R.id.like)
        rateTextView = findViewById(R.id.ratetext)
        titleView =findViewById(R.id.rate_title)
        if (titleResId != -1){
            titleView?.visibility = View.VISIBLE
            titleView?.setText(context.getString(titleResId))
        }
        if (contentResId != -1){
            findViewById<TextView>(R.id.rate_content)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.rate_content)?.setText(context.getString(contentResId))
        }
        positiveButton?.setOnClickListener(this)
        negativeButton?.setOnClickListener(this)
        ratingBar?.setOnClickListener(this)
        positiveButton?.setTextColor(Color.parseColor("#fff07f98"))
        positiveButton?.isEnabled = true
    }

    /**
     * Maps each whole star value from 1 to 5 to its own label and colour. Any other value only
     * changes the visibility of the texts and re-enables the button. For example, 5f shows the
     * love label, then calls rateApp, which opens the store and dismisses the dialog.
     */
    override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
        likeText?.visibility = View.VISIBLE
        rateTextView?.visibility = View.GONE
        positiveButton?.isEnabled = true
        positiveButton?.setTextColor(Color.parseColor("#fff07f98"))
        if (rating == 1f) {
            likeText?.setTextColor(Color.parseColor("#fff07f98"))
            likeText?.setText(R.string.c_hate_it)
        }else if(rating == 2f){
            //有点厌恶
            likeText?.setTextColor(Color.parseColor("#fff98ca1"))
            likeText?.setText(R.string.c_dislike)
        }else if(rating == 3f){
            //这个还行
            likeText?.setTextColor(Color.parseColor("#fffdc786"))
            likeText?.setText(R.string.c_it_is_ook)
        }else if(rating == 4f){
            //嗯 不错
            likeText?.setTextColor(Color.parseColor("#66009688"))
            likeText?.setText(R.string.c_like_it)
        }else if(rating == 5f){
            likeText?.setTextColor(Color.parseColor("#ff90c291"))
            likeText?.setText(R.string.c_love_it)
            rateApp(true)
        }
    }
}
