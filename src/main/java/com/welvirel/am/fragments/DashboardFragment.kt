/*
 * Shows the main menu of six tiles and refreshes them on every resume. onResume hides the bottom
 * menus and the plus button, shows the toolbar menu, and then calls setupViews. With network
 * available, setupViews gives each tile press colors, full opacity and a click that calls a
 * MainActivity handler. Without network, it dims the tiles and makes every click open a no-network
 * alert. When AR is unsupported, it also hides the realtime tile and reverses the children of the
 * altec tile. The host must be a MainActivity, and setupViews needs the created view because
 * requireView throws without it.
 */
package com.welvirel.am.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.welvirel.am.AltecManagerApplication
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.hide
import com.welvirel.am.isNetworkAvailable
import com.welvirel.am.selector
import com.welvirel.am.show
import org.jetbrains.anko.alert

class DashboardFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(MainActivity.TAG, "onCreateView DashboardFragment")
        return inflater.inflate(R.layout.fragment_b_menu, container, false)
    }

    fun setupViews() {
        // Connectivity is checked on every call, and onResume calls this each time, so the tiles
        // switch between the enabled and disabled setup. Listeners set in either branch replace
        // those from the previous call.
        if (activity != null && activity!!.isNetworkAvailable()) {
            // Each tile gets a pressed and normal color pair through selector, and its click goes
            // to the matching MainActivity handler. The cast throws if the host is any other
            // activity type.
            requireView().findViewById<View>(R.id.add_speaker).apply {
                this.selector(R.color.m_adddevice_b_pressed, R.color.m_adddevice_b)
                        .setOnClickListener { (activity as MainActivity).onAddSpeaker() }
            }
            requireView().findViewById<View>(R.id.my_speakers).apply {
                this.selector(R.color.m_speakers_b_pressed, R.color.m_speakers_b)
                        .setOnClickListener { (activity as MainActivity).speakersClick() }
            }
            requireView().findViewById<View>(R.id.my_headphones).apply {
                this.selector(R.color.m_headphones_b_pressed, R.color.m_headphones_b)
                        .setOnClickListener { (activity as MainActivity).headphonesClick() }
            }
            requireView().findViewById<View>(R.id.altec).apply {
                this.selector(R.color.m_altec_b_pressed, R.color.m_altec_b)
                        .setOnClickListener { (activity as MainActivity).altecClick() }
            }
            requireView().findViewById<View>(R.id.support).apply {
                this.selector(R.color.m_support_b_pressed, R.color.m_support_b)
                        .setOnClickListener { (activity as MainActivity).supportClick() }
            }
            requireView().findViewById<View>(R.id.rt).apply {
                this.selector(R.color.m_realtime_b_pressed, R.color.m_realtime_b)
                        .setOnClickListener { (activity as MainActivity).rtClick() }
            }

            // Full opacity undoes the 0.7 dimming applied by an earlier offline call.
            arrayOf(requireView().findViewById<LinearLayout>(R.id.add_speaker),
                    requireView().findViewById<LinearLayout>(R.id.my_speakers),
                    requireView().findViewById<LinearLayout>(R.id.my_headphones),
                    requireView().findViewById<LinearLayout>(R.id.altec),
                    requireView().findViewById<LinearLayout>(R.id.support),
                    requireView().findViewById<LinearLayout>(R.id.rt)).forEach { it.alpha = 1f }
        } else {
            val disabledViews = arrayOf(requireView().findViewById<LinearLayout>(R.id.add_speaker),
                    requireView().findViewById<LinearLayout>(R.id.my_speakers),
                    requireView().findViewById<LinearLayout>(R.id.my_headphones),
                    requireView().findViewById<LinearLayout>(R.id.altec),
                    requireView().findViewById<LinearLayout>(R.id.support),
                    requireView().findViewById<LinearLayout>(R.id.rt))
            // Offline, each tile is dimmed to 0.7 and a click only opens an alert whose OK button
            // dismisses it, so no MainActivity handler can be reached.
            disabledViews.forEach {
                it.alpha = 0.7f
                it.setOnClickListener {
                    requireActivity().alert(R.string.no_network_message, R.string.no_network_title) {
                        positiveButton(android.R.string.ok) { it.dismiss() }
                    }.show()
                }
            }
        }

        // Hide realtime and reverse the altec children order if AR is not supported.
        if (!AltecManagerApplication.instance.arSupported) {
            requireView().findViewById<View>(R.id.rt).hide()
            val altecButtons = requireView().findViewById<LinearLayout>(R.id.altec)
            // Only the first three children are taken, and after removeAllViews only these three
            // are added back, in reverse order: children A, B, C become C, B, A.
            val views = arrayOf(altecButtons.getChildAt(0), altecButtons.getChildAt(1), altecButtons.getChildAt(2)).toList()
            // The reorder runs only while the first child is an ImageView, so a later resume
            // repeats it only if the former third child is also an ImageView.
            if (views[0] is ImageView) {
                altecButtons.removeAllViews()
                views.reversed().forEach { altecButtons.addView(it) }
            }
        }

        // The dashboard shows neither the back button nor the search bar.
        activity?.findViewById<View>(R.id.back)?.visibility = View.GONE
        activity.hide(R.id.search_bar)
    }

    override fun onResume() {
        super.onResume()
        activity.hide(R.id.bottom_menu)
        listOf(R.id.bottom_menu, R.id.bottom_menu_subdivisions, R.id.toolbar_plus).forEach {
            activity?.findViewById<View>(it)?.hide()
        }
        activity?.findViewById<View>(R.id.toolbar_menu)?.show()
        // The tiles are set up after the toolbar changes and before filterMenu runs on the host
        // activity.
        setupViews()
        (activity as MainActivity).filterMenu()
    }

    override fun onPause() {
        super.onPause()
        // The more menu is closed when leaving the dashboard.
        activity.hide(R.id.more_menu)
        (activity as MainActivity).hideMediaPopup()
    }
}
