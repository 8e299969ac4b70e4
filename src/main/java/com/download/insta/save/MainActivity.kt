/*
 * Hosts a two-tab pager with a navigation drawer and a toolbar menu whose items switch a history
 * fragment in and out of a selection/delete mode. onCreateOptionsMenu captures four menu items,
 * and the select-mode methods toggle their visibility while forwarding calls to the history
 * fragment through the pager adapter. Storage permissions are requested at creation, and a denial
 * loops through a dialog that either asks again or finishes the activity. A back press goes first
 * to the drawer, then to select mode, then to a rating dialog, then to a native ad loaded on each
 * resume, and only then to the default back behaviour.
 */
package com.download.insta.save

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.download.insta.save.help.HelpActivity
import com.download.insta.util.InstagramHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.module.common.admob.TemplateStyles
import com.module.common.admob.TemplateView
import app.rate.dialog.RateDialog
import app.rate.tracking.EventLogger

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {


	private val mHandler = Handler(Looper.getMainLooper())

	/**
	 * The most recently loaded native ad. It is replaced and destroyed by loadNativeAd's callback
	 * and destroyed in onDestroy, and whether it is set decides if back shows the ad dialog.
	 */
	private var mNativeAd: UnifiedNativeAd? = null

	/**
	 * These items stay null until onCreateOptionsMenu runs. The methods that force-unwrap them
	 * catch the resulting exception, so calls made before the menu exists only print a stack trace
	 * or do nothing.
	 */
	private var mDeleteMenuItem: MenuItem? = null
	private var mEntrySelectStateMenuItem: MenuItem? = null
	private var mUndoMenuItem: MenuItem? = null
	private var mSelectAllOrUnselectMenuItem: MenuItem? = null
	/**
	 * Set to true only when no storage permission is missing, either up front in
	 * requestStoragePermissions or in onRequestPermissionsResult. Nothing here sets it back to
	 * false.
	 */
	private var mPermissionGranted = false
	/**
	 * onRequestPermissionsResult compares the incoming request code with this value, and any other
	 * code is treated as a denial.
	 */
	val permissionRequestCode = 1001
	private var viewPager: ViewPager? = null

	/**
	 * Badge on the second tab. It is hidden in onCreate and whenever that tab is selected, and
	 * setTabBadgeVisible lets other code show it.
	 */
	var tabBadge: BadgeDrawable? = null
	var secondTab: TabLayout.Tab? = null
	var firstTab: TabLayout.Tab? = null

	val isPermissionGranted: Boolean
		get() = mPermissionGranted

	fun setTabBadgeVisible(visible: Boolean) {
		tabBadge?.setVisible(visible)
	}

	/**
	 * Gates tryShowRatingDialog and starts false.
	 */
	internal var adsEnabled: Boolean = false

	/**
	 * Returns true only when the dialog was actually shown, which makes onBackPressed stop there.
	 * Any exception from the rating library is swallowed and counts as not shown.
	 */
	fun tryShowRatingDialog(): Boolean {
		try {
			if (adsEnabled && RateDialog.shouldShowDialog(applicationContext)) {
				val ratingDialog = RateDialog(this)
				ratingDialog.setListener(RatingDialogCallback())
				ratingDialog.show()
				return true
			}
		} catch (e: Exception) {
		}

		return false
	}

	/**
	 * Lets the ad dialog's key listener reach the superclass back behaviour directly, so the
	 * drawer, select, rating and ad chain in this class's override does not run again.
	 */
	private fun callSuperBackPressed() {
		super.onBackPressed()
	}

	/**
	 * An empty array counts as granted, because the loop finds no DENIED entry.
	 */
	private fun allPermissionsGranted(grantResults: IntArray): Boolean {
		for (result in grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				return false
			}
		}
		return true
	}

	private class RatingDialogCallback : RateDialog.RateListener {
		override fun onCancel() {

		}

		override fun onNotNow() {

		}
	}


	private fun loadNativeAd() {
		val builder = AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")

		builder.forUnifiedNativeAd { ad ->
			// Assign native ad object to our NativeAd instance, destroying the one it replaces.
			mNativeAd?.destroy()
			mNativeAd = ad
		}

		val adLoader = builder.withAdListener(AdFailureListener())
				.withNativeAdOptions(NativeAdOptions.Builder().build())
				.build()

		adLoader.loadAd(AdRequest.Builder().build())
	}

	private class AdFailureListener : AdListener() {
		override fun onAdFailedToLoad(errorCode: Int) {
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose. OK asks again for whatever is still
	 * missing, which can bring this dialog back through onRequestPermissionsResult, and No
	 * finishes the activity.
	 */
	private fun showPermissionDeniedDialog() {
		val askForPermissionDialogBuilder = AlertDialog.Builder(this)
		askForPermissionDialogBuilder.setTitle(R.string.permission_denied)
		askForPermissionDialogBuilder.setMessage(R.string.permission_denied_message)
		askForPermissionDialogBuilder.setPositiveButton(android.R.string.ok) { dialog, which ->
			if (!isPermissionGranted) {
				requestStoragePermissions(permissionRequestCode)
			}
		}
		askForPermissionDialogBuilder.setNegativeButton(android.R.string.no) { dialog, which -> finish() }
		askForPermissionDialogBuilder.setCancelable(false)
		askForPermissionDialogBuilder.show()
	}

	/**
	 * Shows the stored ad at the bottom of the screen at full display width. Closing it, by the
	 * back key or the close button, also runs the default back behaviour, so the ad delays leaving
	 * rather than cancelling it.
	 */
	private fun showNativeAdDialog() {
		val dialog = Dialog(this, R.style.AppTheme_NoActionBar)

		val inflater = LayoutInflater.from(this)
		val dialogLayout = inflater.inflate(R.layout.admob_template, null)

		val template = dialogLayout.findViewById<TemplateView>(R.id.my_template)
		val closeButton = dialogLayout.findViewById<TextView>(R.id.close_button)

		InstagramHelper.logDebug("onUnifiedNativeAdLoaded")

		val styles = TemplateStyles.Builder()
		styles.withMainBackgroundColor(ColorDrawable(Color.WHITE))


		val templateStyles = styles.build()


		template.visibility = View.VISIBLE
		template.setStyles(templateStyles)

		template.setNativeAd(mNativeAd)


		dialog.setContentView(dialogLayout)
		// The width is set after setContentView because a view inflated with a null parent has no
		// layout params until the dialog attaches them.
		val width = resources.displayMetrics.widthPixels
		val layoutParams = dialogLayout.layoutParams
		layoutParams.width = width
		dialogLayout.layoutParams = layoutParams
		dialog.window!!.setGravity(Gravity.BOTTOM)
		dialog.window!!.setWindowAnimations(R.style.MyAnimation_Window)
		dialog.show()


		// The back key is consumed here: the dialog is dismissed and the superclass back runs, and
		// if that throws the process is killed.
		dialog.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
			if (keyCode == KeyEvent.KEYCODE_BACK) {

				dialog.dismiss()

				try {
					callSuperBackPressed()

				} catch (e: Exception) {
					Process.killProcess(Process.myPid())
				}

				true


			} else {
				false
			}
		})

		closeButton.setOnClickListener {
			dialog.dismiss()
			// Calls super directly, with the same effect as callSuperBackPressed but without the
			// process-kill fallback.
			super.onBackPressed()
		}

	}

	/**
	 * The adapter cast throws if viewPager or its adapter is null, and the catch then skips every
	 * menu change, so the menu stays as it was.
	 */
	private fun enterSelectMode() {

		try {
			(viewPager?.adapter as MainPagerAdapter).getHistoryFragment()?.enterDeleteMode()
			mEntrySelectStateMenuItem!!.isVisible = false
			mUndoMenuItem!!.isVisible = true
			mDeleteMenuItem!!.isVisible = true
			mSelectAllOrUnselectMenuItem!!.isVisible = true
		} catch (e: Exception) {

		}

	}

	/**
	 * Collects only the storage permissions not yet held. For example, if read is granted and
	 * write is not, only WRITE is requested. When nothing is missing, the flag is set and no
	 * system dialog appears, so onRequestPermissionsResult runs only after a real request.
	 */
	fun requestStoragePermissions(requestCode: Int) {
		val requestPermission = ArrayList<String>()
		if (ContextCompat.checkSelfPermission(
						this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				) != PackageManager.PERMISSION_GRANTED
		) {
			requestPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
		}

		if (ContextCompat.checkSelfPermission(
						this,
						Manifest.permission.READ_EXTERNAL_STORAGE
				) != PackageManager.PERMISSION_GRANTED
		) {
			requestPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE)
		}

		if (requestPermission.size == 0) {
			mPermissionGranted = true
			return
		} else {
			ActivityCompat.requestPermissions(
					this,
					requestPermission.toTypedArray(),
					requestCode
			)

		}
	}

	fun cancelSelectMode() {
		try {
			// The visibility of select-all is used as the marker for select mode. The fragment is
			// told to exit only when that item is shown, but the menu always returns to the entry
			// state and the title is cleared.
			val visible = mSelectAllOrUnselectMenuItem!!.isVisible

			if (visible) {
				(viewPager?.adapter as MainPagerAdapter).getHistoryFragment()?.exitSelectMode()
			}
			mEntrySelectStateMenuItem!!.isVisible = true
			mUndoMenuItem!!.isVisible = false
			mDeleteMenuItem!!.isVisible = false
			mSelectAllOrUnselectMenuItem!!.isVisible = false
			title = ""
		} catch (e: Exception) {
			e.printStackTrace()
		}

	}

	/**
	 * Produces the same menu state as cancelSelectMode without touching the fragment. It runs when
	 * the second tab is selected.
	 */
	fun showDefaultMenu() {
		try {
			mEntrySelectStateMenuItem!!.isVisible = true
			mUndoMenuItem!!.isVisible = false
			mDeleteMenuItem!!.isVisible = false
			mSelectAllOrUnselectMenuItem!!.isVisible = false
			title = ""
		} catch (e: Exception) {
			e.printStackTrace()
		}

	}

	/**
	 * Returns false before the menu exists, so onBackPressed then skips the select-mode branch.
	 */
	fun isSelectMenuVisible(): Boolean {
		return mSelectAllOrUnselectMenuItem?.isVisible ?: false
	}


	/**
	 * Taken from the intent's "url" extra in onCreate and replaced in onNewIntent. It is null when
	 * the extra is absent.
	 */
	internal var url: String? = null

	/**
	 * Hides all four items, including the entry item, and restores the app name as the title. It
	 * runs when the first tab is selected, so the selection controls appear only on the second
	 * tab.
	 */
	fun resetSelectionMenu() {
		try {
			val visible = mSelectAllOrUnselectMenuItem!!.isVisible

			if (visible) {
				(viewPager?.adapter as MainPagerAdapter).getHistoryFragment()?.exitSelectMode()
			}
			mEntrySelectStateMenuItem!!.isVisible = false
			mUndoMenuItem!!.isVisible = false
			mDeleteMenuItem!!.isVisible = false
			mSelectAllOrUnselectMenuItem!!.isVisible = false
			setTitle(R.string.app_name)
		} catch (e: Exception) {
			e.printStackTrace()
		}

	}


	override fun onNavigationItemSelected(item: MenuItem): Boolean {
		// Handle navigation view item clicks here.
		when (item.itemId) {
			R.id.drawer_share_app -> {
				// The share text embeds a Play Store link built from this app's package name.
				val message = getString(R.string.share_app_text, getString(R.string.app_name), "   https://play.google.com/store/apps/details?id=$packageName")

				InstagramHelper.shareText(this, message)
			}
			R.id.drawer_send_feedback -> InstagramHelper.sendEmailFeedback(this)
			R.id.drawer_help -> startActivity(Intent(this@MainActivity, HelpActivity::class.java))
			R.id.drawer_rate -> {
				// Shows the dialog without the adsEnabled and shouldShowDialog checks that
				// tryShowRatingDialog applies.
				val dialog = RateDialog(this)
				dialog.show()
			}
			R.id.nav_our_apps -> {
				// The !! throws if MyApplication.onCreate has not stored the context.
				val context = MyApplication.getAppContext()!!
				InstagramHelper.openPlayStore(context, "market://search?q=pub:Example+Publisher")
			}
			R.id.nav_my_settings -> startActivity(Intent(this@MainActivity, MySettingsActivity::class.java))

			else -> {
			}
		}

		// The drawer closes whichever item was picked. Returning false leaves the item
		// unhighlighted in the drawer.
		findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
		return false
	}

	override fun onBackPressed() {

		// close drawer first if it is open
		val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)

		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START)
			return
		} //if it is in delete mode cancel it
		else if (this.isSelectMenuVisible()) {
			cancelSelectMode()
		} else if (!tryShowRatingDialog()) {

			// The ad dialog runs the default back behaviour itself when it closes, so this branch
			// does not call super.
			if (mNativeAd != null) {
				showNativeAdDialog()
			} else {
				super.onBackPressed()
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		val decorView = window.decorView
		// Assigning this flag replaces any other system UI flags on the decor view.
		decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			try {
				// The service is started only below Android O, and a failure to start it is
				// printed and ignored.
				startService(Intent(this, ClipService::class.java))
			} catch (e: Exception) {
				e.printStackTrace()
			}

		}

		MobileAds.initialize(this)

		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		setTitle(R.string.app_name)

		toolbar.setTitleTextColor(resources.getColor(R.color.white))
		setSupportActionBar(toolbar)
		val adapter = MainPagerAdapter(this, supportFragmentManager)
		viewPager = findViewById<ViewPager>(R.id.viewcontainer)
		viewPager?.setAdapter(adapter)

		val tabLayout = findViewById<TabLayout>(R.id.tabs)
		// setupWithViewPager creates the tabs from the adapter, so getTabAt below can find tabs 0
		// and 1.
		tabLayout.setupWithViewPager(viewPager)

		tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabSelected(tab: TabLayout.Tab?) {

				InstagramHelper.logDebug("  tab?.text" + tab?.text)
				if (tab == secondTab) {
					tabBadge?.setVisible(false)
					showDefaultMenu()
				} else if (tab == firstTab) resetSelectionMenu()
			}

			override fun onTabUnselected(tab: TabLayout.Tab?) {

			}

			override fun onTabReselected(tab: TabLayout.Tab?) {

			}
		}
		)
		// The tabs are captured here for the listener's identity checks. Before this they are
		// null, and no branch in the listener matches.
		firstTab = tabLayout.getTabAt(0)

		secondTab = tabLayout.getTabAt(1)
		tabBadge = secondTab?.orCreateBadge


		tabBadge?.setVisible(false)

		val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)

		val toggle = ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
		drawer.addDrawerListener(toggle)
		toggle.syncState()
		val navigationView = findViewById<NavigationView>(R.id.nav_view)

		navigationView.setNavigationItemSelectedListener(this)

		// The flag starts false on every new instance, so this check always passes here and the
		// request runs.
		if (!mPermissionGranted) {
			requestStoragePermissions(permissionRequestCode)
		}


		url = intent?.getStringExtra("url")
		// Called only for its effect; the returned value is discarded.
		RateDialog.shouldShowDialog(applicationContext)
	}

	/**
	 * Captures the four items that the select-mode methods toggle. Until this runs, those fields
	 * are null.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		val inflater = menuInflater
		inflater.inflate(R.menu.menu_main, menu)
		mDeleteMenuItem = menu.findItem(R.id.action_delete)
		mEntrySelectStateMenuItem = menu.findItem(R.id.action_entry_select_state)
		mUndoMenuItem = menu.findItem(R.id.action_delete_undo)
		mSelectAllOrUnselectMenuItem = menu.findItem(R.id.action_select_all_or_unselect)
		return true
	}

	/**
	 * Scrolls smoothly back to the first page, but only when the second page is showing.
	 */
	fun returnToFirstPage() {
		if (viewPager != null && viewPager!!.currentItem == 1) {
			if (viewPager != null) {
				viewPager!!.setCurrentItem(0, true)
			}
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Releases the ad still held when the activity is destroyed.
		mNativeAd?.destroy()
	}

	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)
		// Replaces url with the new intent's extra, or with null if the intent has none.
		url = intent?.getStringExtra("url")
		InstagramHelper.logDebug("onNewIntent " + url)
	}

	/**
	 * Every id handled here returns true, and any other id goes to the superclass.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val id = item.itemId

		if (id == R.id.action_entry_select_state) {
			enterSelectMode()

		} else if (id == R.id.action_delete_undo) {

			cancelSelectMode()
		} else if (id == R.id.action_delete) {

			(viewPager?.adapter as MainPagerAdapter).getHistoryFragment()?.checkSelection()

		} else if (id == R.id.action_select_all_or_unselect) {

			(viewPager?.adapter as MainPagerAdapter).getHistoryFragment()?.toggleSelectAll()
		} else if (id == android.R.id.home) {
			// The home item only shows a general error toast.
			Toast.makeText(this, getString(R.string.error_general), Toast.LENGTH_SHORT).show()
		} else if (id == R.id.menu_simply_open) {
			// A toast appears only when the helper reports that the app could not be opened.
			val opened = InstagramHelper.openInstagramApp(this@MainActivity)
			if (!opened) {
				Toast.makeText(this, getString(R.string.error_general), Toast.LENGTH_SHORT).show()
			}
		} else {
			return super.onOptionsItemSelected(item)
		}

		return true

	}

	override fun onPause() {
		super.onPause()
		// Logs a closed event on pause, paired with the shown event logged in onResume.
		EventLogger.logClosed(this)
		InstagramHelper.logDebug("MainActivity onPause")
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		// Any other request code, or any single denial, shows the denied dialog.
		if (requestCode == permissionRequestCode && allPermissionsGranted(grantResults)) {

			mPermissionGranted = true
		} else {
			showPermissionDeniedDialog()
		}
	}

	override fun onResume() {
		super.onResume()
		EventLogger.logShown(this)

		// A new ad is requested on every resume. A failed load keeps the previously stored ad,
		// because the failure listener does nothing; a loaded one replaces and destroys it.
		loadNativeAd()
		InstagramHelper.logDebug("MainActivity onResume")

	}

}
