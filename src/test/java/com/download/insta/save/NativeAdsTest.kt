/*
 * Checks the native ad in the back-press dialog, and that nothing ad-related shows when no ad has
 * been loaded. Ads are built from the Ad and Icon subclasses with fixed texts and an optional
 * drawable. Each ad is written into MainActivity's private mNativeAd by reflection before back is
 * pressed, so the test does not depend on an ad being loaded. The dialog's TemplateView is checked
 * for the texts, the icon and a white background. Both its close button and the back key are
 * checked to finish the activity.
 */
package com.download.insta.save

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.MuteThisAdListener
import com.google.android.gms.ads.MuteThisAdReason
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.formats.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.dynamic.ObjectWrapper
import com.module.common.admob.TemplateStyles
import com.module.common.admob.TemplateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Job 14: native ads in the home card and in the back-press dialog. */
@RunWith(RobolectricTestRunner::class)
class NativeAdsTest {
    /**
     * An ad image with a fixed drawable, no URI and a scale of 1.
     */
    private class Icon(private val d: ColorDrawable) : NativeAd.Image() {
        override fun getDrawable() = d
        override fun getUri(): Uri? = null
        override fun getScale() = 1.0
    }

    /** An ad as the AdLoader would hand it over; the library's own ads need Google's servers. */
    private class Ad(private val icon: NativeAd.Image?) : UnifiedNativeAd() {
        /**
         * These three texts are what the dialog test compares the headline, body and
         * call-to-action views against.
         */
        override fun getHeadline() = "Fresh Coffee"
        override fun getBody() = "Beans roasted today"
        override fun getCallToAction() = "Order"
        /**
         * Passing a null icon is how the no-icon case is built.
         */
        override fun getIcon() = icon
        override fun getImages() = emptyList<NativeAd.Image>()
        override fun getAdvertiser(): String? = null
        override fun getStarRating(): Double? = null
        override fun getStore(): String? = null
        override fun getPrice(): String? = null
        override fun getVideoController() = null
        override fun getAdChoicesInfo() = null
        override fun getMediationAdapterClassName(): String? = null
        override fun isCustomMuteThisAdEnabled() = false
        override fun getMuteThisAdReasons() = emptyList<MuteThisAdReason>()
        override fun muteThisAd(r: MuteThisAdReason?) {}
        override fun setMuteThisAdListener(l: MuteThisAdListener?) {}
        override fun getExtras() = Bundle()
        override fun destroy() {}
        override fun setUnconfirmedClickListener(l: UnconfirmedClickListener?) {}
        override fun cancelUnconfirmedClick() {}
        override fun enableCustomClickGesture() {}
        override fun isCustomClickGestureEnabled() = false
        override fun recordCustomClickGesture() {}
        override fun performClick(b: Bundle?) {}
        override fun recordImpression(b: Bundle?) = false
        override fun reportTouchEvent(b: Bundle?) {}
        override fun getMediaContent() = null
        override fun zzjo(): Any = ObjectWrapper.wrap(this)
        override fun zzjt(): Any? = null
        override fun getResponseInfo() = null
        override fun setOnPaidEventListener(l: OnPaidEventListener?) {}
    }

    @Before
    fun clean() {
        Phone.prepare()
        Phone.clearHistory()
    }

    /**
     * Builds MainActivity and lets its start-up work settle before the test goes on.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Phone.settle(500) }

    private fun backWithAd(activity: MainActivity, ad: UnifiedNativeAd): Dialog {
        // Writing mNativeAd by reflection ties the test to that private field's name. With an ad
        // in place, back press shows the ad dialog instead of finishing.
        MainActivity::class.java.getDeclaredField("mNativeAd").apply { isAccessible = true }.set(activity, ad)
        activity.onBackPressed()
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    @Test
    fun noAdOfflineKeepsTemplateHiddenAndBackExits() {
        val activity = start()
        // With no ad, the home ad card stays GONE and the template is not shown.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.template_cardview).visibility)
        assertFalse(activity.findViewById<View>(R.id.my_template).isShown)
        // Without an ad, back press finishes the activity directly.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWithAdShowsAdDialogWhoseCloseAndBackFinish() {
        val activity = start()
        val red = ColorDrawable(Color.RED)
        val dialog = backWithAd(activity, Ad(Icon(red)))
        assertFalse(activity.isFinishing)
        val template = dialog.findViewById<TemplateView>(R.id.my_template)
        assertTrue(template.isShown)
        assertEquals("Fresh Coffee", template.findViewById<TextView>(R.id.primary).text)
        assertEquals("Beans roasted today", template.findViewById<TextView>(R.id.body).text)
        assertEquals("Order", template.findViewById<Button>(R.id.cta).text)
        val icon = template.findViewById<ImageView>(R.id.icon)
        assertTrue(icon.isShown)
        // The very drawable the ad returned is shown, not a copy.
        assertSame(red, icon.drawable)
        // The ad view's background is expected to be a white ColorDrawable.
        assertEquals(Color.WHITE, (template.findViewById<View>(R.id.native_ad_view).background as ColorDrawable).color)
        // The dialog's close button finishes the activity.
        dialog.findViewById<View>(R.id.close_button).performClick()
        assertTrue(activity.isFinishing)

        // A second activity is needed because the first one is already finishing.
        val second = start()
        val dialog2 = backWithAd(second, Ad(null))
        // An ad without an icon leaves the icon view GONE.
        assertEquals(View.GONE, dialog2.findViewById<View>(R.id.icon).visibility)
        // Only the ACTION_DOWN of the back key is sent, and that is enough to close the dialog and
        // finish the activity.
        dialog2.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(dialog2.isShowing)
        assertTrue(second.isFinishing)
    }
}
