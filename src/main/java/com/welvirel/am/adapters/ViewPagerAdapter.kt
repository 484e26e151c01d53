/*
 * Feeds a ViewPager one full-size ImageView per URL. instantiateItem returns the view itself as
 * the page key, which is why isViewFromObject compares by identity and destroyItem casts the key
 * back to a View to remove it.
 */
package com.welvirel.am.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.squareup.picasso.Picasso

/**
 * One page per image URL, each an ImageView filled by Picasso.
 */
class ViewPagerAdapter(private val activity: Activity, private val urls: List<String>) : PagerAdapter() {

    override fun getCount() = urls.size

    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(activity)
        // fit() defers the load until the ImageView has been measured.
        Picasso.get().load(urls[position]).fit().centerInside().into(image)
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
