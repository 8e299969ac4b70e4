/*
 * Serves a fixed list of prebuilt page views to a ViewPager, adding each view to the container
 * when its page is needed and using the view itself as the page key.
 */
package com.download.insta.save.preview

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

class PreviewPagerAdapter(private val viewList: ArrayList<View>) : PagerAdapter() {

    override fun getCount(): Int {
        return viewList.size
    }

    override fun instantiateItem(container  : ViewGroup, position: Int): Any {
        // The page fills the pager's width and wraps its height.
        container.addView(viewList[position], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return viewList[position]
    }

    // takes the page's view out of the container
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(viewList[position])
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return (view == `object`)
    }
}
