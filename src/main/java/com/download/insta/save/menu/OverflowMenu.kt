/*
 * Builds a popup menu anchored to a view from AppCompat's MenuBuilder and MenuPopupHelper, and
 * relays its events to optional listeners. The constructor registers this object as the callback
 * of both, so item taps arrive at onMenuItemSelected and closing arrives at onCloseMenu. Callers
 * inflate items into getMenu() with getMenuInflater(), set a click listener, then call show().
 */
package com.download.insta.save.menu

import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.view.menu.MenuPresenter
import androidx.appcompat.view.SupportMenuInflater
import com.download.insta.util.InstagramHelper

class OverflowMenu : MenuBuilder.Callback, MenuPresenter.Callback {

    interface OnMenuItemClickListener {
        fun onMenuItemClick(item: MenuItem): Boolean
    }

    interface OnDismissListener {
        fun onDismiss(menu: OverflowMenu)
    }

    constructor(context: Context, anchor: View){
        this.context = context
        this.anchor = anchor
        menu = MenuBuilder(context)
        menu.setCallback(this)

        menuPopup = MenuPopupHelper(context, menu, anchor)
        menuPopup.setPresenterCallback(this)
        // Icons are forced on only when isRightToLeft() is false; in right-to-left layouts the
        // popup keeps its default.
        menuPopup.setForceShowIcon(!InstagramHelper.isRightToLeft())
    }

    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
        dismissListener?.onDismiss(this)
    }

    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        menuItemListener?.onMenuItemClick(item)
        InstagramHelper.logDebug("onMenuItemSelected")

        // This returns true even when no listener is set, so MenuBuilder treats the tap as
        // handled; the listener's own Boolean result is dropped.
        return true
    }

    override fun onOpenSubMenu(menuBuilder: MenuBuilder?): Boolean {
        if (menuBuilder == null) {
            return false
        }
        // A submenu with no visible items is reported as handled without opening anything, while a
        // null builder returns false.
        if (!menuBuilder.hasVisibleItems()) {
            return true
        }
        // show the sub menu in its own popup at the same anchor
        MenuPopupHelper(context, menuBuilder, anchor).show()
        return true
    }

    override fun onMenuModeChange(menu: MenuBuilder) {
    }

    private var dismissListener: OnDismissListener? = null
    private var menuItemListener: OnMenuItemClickListener? = null
    private val context: Context
    private val anchor: View
    private val menu: MenuBuilder
    private val menuPopup : MenuPopupHelper

    fun setOnMenuItemClickListener(listener: OnMenuItemClickListener) {
        this.menuItemListener = listener
    }

    /**
     * Each call creates a new inflater over the stored context.
     */
    fun getMenuInflater(): MenuInflater {
        return SupportMenuInflater(context)
    }

    fun getMenu(): Menu {
        return menu
    }

    fun show() {
        menuPopup.show()
    }
}
