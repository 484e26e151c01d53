/*
 * Shows a menu screen whose four rows each open a different fragment through navigateTo. Each time
 * the screen resumes, it sets toolbar buttons for a nested screen and marks the m_altec menu
 * entry.
 */
package com.welvirel.am.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.hide
import com.welvirel.am.navigateTo
import com.welvirel.am.selector
import com.welvirel.am.show
import kotlinx.android.synthetic.main.fragment_altec.*

class AltecFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_altec, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The first and last rows pass altec_rows as a second colour to selector, while the middle
        // two rows pass only m_altec_b.
        news.selector(R.color.m_altec_b, R.color.altec_rows).setOnClickListener {
            activity.navigateTo(AltecNews())
        }
        promo_videos.selector(R.color.m_altec_b).setOnClickListener {
            activity.navigateTo(PromoVideosFragment())
        }
        altec_deals.selector(R.color.m_altec_b).setOnClickListener {
            activity.navigateTo(DealsFragment())
        }
        buying.selector(R.color.m_altec_b, R.color.altec_rows).setOnClickListener {
            activity.navigateTo(SeasonalBuyingGuideFragment())
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only at creation, so returning from a child screen
        // restores this toolbar state.
        activity.hide(
                R.id.more_menu_button,
                R.id.toolbar_search,
                R.id.search_bar)
        activity.show(R.id.back, R.id.menu_button)
        (activity as MainActivity).filterMenu(R.id.m_altec)
    }
}
