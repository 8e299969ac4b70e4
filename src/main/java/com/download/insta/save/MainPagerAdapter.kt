/*
 * Supplies the main screen's two pages: a home page at position 0 and a history page at position
 * 1. Titles come from the shared titles array by position. Each fragment the adapter creates is
 * kept in a field, so getHistoryFragment can hand the history page to callers.
 */
package com.download.insta.save

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.download.insta.save.history.HistoryFragment
import com.download.insta.save.history.HomeFragment

class MainPagerAdapter(
    private val context: Context,
    fm: FragmentManager
) : FragmentPagerAdapter(fm) {
    private var homeFragment: HomeFragment? = null
    private var historyFragment: HistoryFragment? = null
    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Reads the position-th string resource from titles, so the array must have at least
        // getCount entries.
        return context.resources.getString(titles[position])
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 ->{
                homeFragment = HomeFragment.newInstance()
                homeFragment!!
            }
            1 ->{
                // FragmentPagerAdapter calls getItem only when it must create the page, so this
                // field stays null until that happens.
                historyFragment = HistoryFragment.newInstance()
                historyFragment!!
            }
            else -> {
                // Positions beyond 1 are never requested while getCount returns 2.
                HomeFragment.newInstance()
            }
        }
    }

    /**
     * Returns null if page 1 has not been created through getItem.
     */
    fun getHistoryFragment():HistoryFragment?{
        return historyFragment
    }
}
