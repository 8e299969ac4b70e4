/*
 * Tests the drawer entries, the settings screen, the rating dialog and its stored flags, the
 * open-Instagram menu, and the order in which back press handles things. The file-level Suppress
 * lets the test reach members that Kotlin visibility would otherwise refuse. Each test starts from
 * a fresh MainActivity after Phone.prepare. forgetAnswers puts every rating flag back after each
 * test, and it is also called inside tests to reset between cases. Once any one of those flags is
 * set, RateDialog.shouldShowDialog returns false.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.download.insta.save

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.rate.dialog.RateDialog
import app.rate.prefs.RatePrefs
import com.download.insta.save.help.HelpActivity
import com.download.insta.util.InstagramHelper
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 9 (settings), 11 (drawer), 12 (rate), 13 (open Instagram) and 15 (back press). */
@RunWith(RobolectricTestRunner::class)
class MenusRateBackTest {
    /**
     * Read on each use, so it always refers to the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var a: MainActivity

    @Before
    fun start() {
        Phone.prepare()
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** RatePrefs and RateDialog's flags outlive the test's application, so they are put back. */
    @After
    fun forgetAnswers() {
        RatePrefs.putBoolean(app, RatePrefs.getRateOkKey(), false)
        RatePrefs.putBoolean(app, "notify", true)
        RateDialog.setRated(false)
        dismissed(false)
    }

    /**
     * dismissed is a static field of RateDialog, hence the null receiver. It is reached by
     * reflection, so renaming the field breaks this at run time.
     */
    private fun dismissed(value: Boolean) = RateDialog::class.java.getDeclaredField("dismissed").apply { isAccessible = true }.set(null, value)

    /**
     * Calls the navigation handler directly with the item from nav_view's menu, then returns the
     * activity it started, or null if none was started.
     */
    private fun pick(id: Int): Intent? {
        a.onNavigationItemSelected(a.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        return shadowOf(a).nextStartedActivity
    }

    /**
     * Unchecked cast: a wrong dialog type only shows up where the result is used.
     */
    private fun <T> latestDialog() = ShadowDialog.getLatestDialog() as T

    @Test
    fun drawerItems() {
        // Share is wrapped in a chooser, and the text sits in the wrapped intent.
        val share = pick(R.id.drawer_share_app)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains(a.getString(R.string.app_name)) && text.contains("https://play.google.com/store/apps/details?id=com.download.insta.save"))
        val mail = pick(R.id.drawer_send_feedback)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Feedback is a SENDTO intent whose data is a mailto URI built from the mail_to_adds
        // string.
        assertEquals("mailto:" + a.getString(R.string.mail_to_adds), mail.data.toString())
        val help = Robolectric.buildActivity(HelpActivity::class.java, pick(R.id.drawer_help)).setup().get()
        // HelpActivity finishes when its home button is pressed.
        assertTrue(shadowOf(help).clickMenuItem(android.R.id.home) && help.isFinishing)
        // Rate starts no activity; it shows RateDialog instead.
        assertNull(pick(R.id.drawer_rate))
        assertTrue(latestDialog<RateDialog>().isShowing)
        val store = pick(R.id.nav_our_apps)!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.data.toString().startsWith("market://search?q="))
        assertEquals(MySettingsActivity::class.java.name, pick(R.id.nav_my_settings)!!.component!!.className)
    }

    @Test
    fun settingsStoreNotifyAndClearCookieAfterConfirm() {
        val s = Robolectric.buildActivity(MySettingsActivity::class.java, pick(R.id.nav_my_settings)).setup().get()
        val f = s.supportFragmentManager.findFragmentById(R.id.content) as SettingsFragment
        val notify = f.findPreference<SwitchPreferenceCompat>("notifications")!!
        // The notifications switch starts checked but is hidden.
        assertTrue(notify.isChecked)
        assertFalse(notify.isVisible)
        // callChangeListener runs the listener as a user toggle would. Its true result means the
        // change is accepted, and the value then lands in RatePrefs under notify.
        assertTrue(notify.callChangeListener(false))
        assertFalse(RatePrefs.getBoolean(s, "notify", true))
        InstagramHelper.setCookie("sessionid=1; ds_user_id=2")
        // The cookie is cleared only after the confirm dialog's positive button; idling the looper
        // lets the work posted by that click run.
        f.findPreference<Preference>("clearcookie")!!.performClick()
        latestDialog<AlertDialog>().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", InstagramHelper.getCookie())
        assertEquals(s.getString(R.string.cookie_removed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rateDialogLabelsStoreAndFlags() {
        // With ads disabled, the rating dialog is not offered.
        a.adsEnabled = false
        assertFalse(a.tryShowRatingDialog())
        a.adsEnabled = true
        // The four answers are five stars, the positive button, the negative button and cancel.
        // The first two lead to the store page, and all four set the rate-ok flag, so the dialog
        // is not offered again.
        val answers = listOf<(RateDialog) -> Unit>({ it.onRatingChanged(null, 5f, true) },
                { it.findViewById<View>(R.id.dialog_rating_button_positive)!!.performClick() },
                { it.findViewById<View>(R.id.dialog_rating_button_negative)!!.performClick() }, { it.cancel() })
        for ((i, answer) in answers.withIndex()) {
            // Flags are reset first, so each answer starts from a dialog that is allowed to show.
            forgetAnswers()
            assertTrue(a.tryShowRatingDialog())
            val d = latestDialog<RateDialog>()
            // On the first pass only, one to four stars are set in turn to check the label each
            // one shows; five stars is left to the answer itself.
            if (i == 0) listOf(R.string.c_hate_it, R.string.c_dislike, R.string.c_it_is_ook, R.string.c_like_it).forEachIndexed { star, s ->
                d.onRatingChanged(null, star + 1f, true)
                assertEquals(a.getString(s), d.findViewById<TextView>(R.id.like)!!.text.toString())
            }
            answer(d)
            assertFalse(d.isShowing)
            val store = shadowOf(a).nextStartedActivity
            // Only answers 0 and 1 (five stars and the positive button) open the store details
            // page.
            if (i < 2) assertEquals("market://details?id=com.download.insta.save", store.data.toString()) else assertNull(store)
            assertTrue(RatePrefs.getBoolean(a, RatePrefs.getRateOkKey(), false))
            assertFalse(RateDialog.shouldShowDialog(a))
            assertFalse(a.tryShowRatingDialog())
        }
    }

    @Test
    fun shouldShowDialogFlagsAndRatePrefsDefaults() {
        // Unset keys return the defaults passed in.
        assertEquals("d", RatePrefs.getString(a, "j8unset", "d"))
        assertTrue(RatePrefs.getBoolean(a, "j8unset", true))
        // With no flag set, the dialog may show. setRated, dismissed and the rate-ok key each
        // block it on their own, and the rate-ok key also makes isRated true.
        assertTrue(RateDialog.shouldShowDialog(a))
        RateDialog.setRated(true)
        assertFalse(RateDialog.shouldShowDialog(a))
        forgetAnswers()
        dismissed(true)
        assertFalse(RateDialog.shouldShowDialog(a))
        forgetAnswers()
        RatePrefs.putBoolean(a, RatePrefs.getRateOkKey(), true)
        assertFalse(RateDialog.shouldShowDialog(a))
        assertTrue(RateDialog.isRated())
    }

    @Test
    fun openInstagramMenu() {
        shadowOf(a).clickMenuItem(R.id.menu_simply_open)
        // Without an Instagram launcher activity installed, the menu only shows a toast.
        assertEquals(a.getString(R.string.instagramAppNotFound), ShadowToast.getTextOfLatestToast())
        val instagram = ComponentName("com.instagram.android", "com.instagram.android.Main")
        // Registering a launcher activity for the Instagram package is enough for the menu to
        // start it.
        shadowOf(a.packageManager).addActivityIfNotPresent(instagram)
        shadowOf(a.packageManager).addIntentFilterForActivity(instagram, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        shadowOf(a).clickMenuItem(R.id.menu_simply_open)
        assertEquals(instagram, shadowOf(a).nextStartedActivity.component)
    }

    @Test
    fun backClosesDrawerEndsSelectShowsRateThenExits() {
        val drawer = a.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opened without animation, so the first back press has an open drawer to close.
        drawer.openDrawer(GravityCompat.START, false)
        a.onBackPressed()
        // Closing is animated, so computeScroll is stepped until the drawer is shut.
        Phone.settle(1000) { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // Back press deals with these in turn: the open drawer, then select mode, then (with ads
        // enabled) the rating dialog, and only after that does it finish.
        shadowOf(a).clickMenuItem(R.id.action_entry_select_state)
        assertTrue(a.isSelectMenuVisible())
        a.onBackPressed()
        assertFalse(a.isSelectMenuVisible())
        a.adsEnabled = true
        a.onBackPressed()
        val rate = latestDialog<RateDialog>()
        assertTrue(rate.isShowing && !a.isFinishing)
        // Cancelling sets the rate-ok flag, as rateDialogLabelsStoreAndFlags shows, so the next
        // back press finishes the activity.
        rate.cancel()
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
