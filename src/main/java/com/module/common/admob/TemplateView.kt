/*
 * Inflates native_ad_template into this FrameLayout and looks up the ad view and its four asset
 * views once, in init. setStyles changes only the ad view's background, and only when a color was
 * set. setNativeAd fills in the texts and shows or hides the icon. It then registers the asset
 * views on the UnifiedNativeAdView and finally hands the ad to it. A null ad leaves every view
 * unchanged.
 */
package com.module.common.admob

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.download.insta.save.R
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

/**
 * Shows a native ad's headline, body, icon and call to action in the given styles.
 */
class TemplateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val adView: UnifiedNativeAdView
    private val headlineView: TextView
    private val bodyView: TextView
    private val iconView: ImageView
    private val callToActionView: Button

    init {
        LayoutInflater.from(context).inflate(R.layout.native_ad_template, this)
        adView = findViewById(R.id.native_ad_view)
        headlineView = findViewById(R.id.primary)
        bodyView = findViewById(R.id.body)
        iconView = findViewById(R.id.icon)
        callToActionView = findViewById(R.id.cta)
    }

    fun setStyles(styles: TemplateStyles) {
        styles.mainBackgroundColor?.let { adView.background = it }
    }

    /**
     * A null ad leaves the views as they are.
     */
    fun setNativeAd(nativeAd: UnifiedNativeAd?) {
        if (nativeAd == null) return
        headlineView.text = nativeAd.headline
        bodyView.text = nativeAd.body
        callToActionView.text = nativeAd.callToAction
        val icon = nativeAd.icon
        // When the ad has no icon, the view is set to GONE, so an icon from an earlier ad does not
        // stay on screen.
        if (icon != null) {
            iconView.setImageDrawable(icon.drawable)
            iconView.visibility = View.VISIBLE
        } else {
            iconView.visibility = View.GONE
        }
        // The asset views are registered before adView.setNativeAd, the call that binds the ad to
        // them.
        adView.headlineView = headlineView
        adView.bodyView = bodyView
        adView.iconView = iconView
        adView.callToActionView = callToActionView
        adView.setNativeAd(nativeAd)
    }
}
