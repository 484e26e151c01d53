/*
 * Shows the stored devices of one kind, speakers or headphones, chosen by the type saved in the
 * fragment arguments. create() stores the type, and onActivityCreated reads it back, hides the
 * header of the other kind, attaches an empty adapter and wires the activity's plus button to the
 * add screen. Each onResume reloads the list from the database on a background thread, then fills
 * the adapter on the UI thread with devices sorted by model and a model-to-product map from
 * ProductsCache. onResume and onPause also switch MainActivity's header, toolbar button and menu
 * filter on and off in pairs.
 */
package com.welvirel.am.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvirel.am.AltecManagerDatabase
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.adapters.SpeakersListAdapter
import com.welvirel.am.api.ProductsCache
import com.welvirel.am.data.Device
import com.welvirel.am.hide
import com.welvirel.am.navigateTo
import com.welvirel.am.show
import kotlin.concurrent.thread

class SpeakersFragment : Fragment() {

    /**
     * The adapter receives this handler in onActivityCreated. By default it opens the detail
     * screen for the tapped device. Unlike type, it lives only in this field and is not written to
     * the arguments.
     */
    var defaultOnItemListener = { selectedSpeaker: Device ->
        (activity as MainActivity).navigateTo(SpeakerDetailFragment.create(selectedSpeaker))
    }

    // 0 for speakers, 1 for headphones
    private var type = 0

    companion object {
        private const val ARGS_TYPE = "ARGS_TYPE"

        fun create(type: Int = 0): SpeakersFragment {
            val fragment = SpeakersFragment()
            // type goes in the argument Bundle, so a fragment the system recreates keeps it.
            fragment.arguments = bundleOf(ARGS_TYPE to type)
            return fragment
        }

        /**
         * Builds a speakers fragment (type 0) with a custom click handler. The handler has to be
         * set before onActivityCreated passes it to the adapter, which is why it is assigned right
         * after construction.
         */
        fun create(onItemClickListener: (Device) -> Unit): SpeakersFragment {
            val fragment = create()
            fragment.defaultOnItemListener = onItemClickListener
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_speakers, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The old value is kept only when there are no arguments at all. getInt returns 0 for a
        // missing key, so a bundle without ARGS_TYPE gives speakers.
        type = arguments?.getInt(ARGS_TYPE) ?: type

        // Any type other than 0 hides the speakers header, so type 2 would show the headphones
        // header.
        if (type == 0) {
            requireView().findViewById<View>(R.id.my_headphones_header).hide()
        } else {
            requireView().findViewById<View>(R.id.my_speakers_header).hide()
        }

        requireView().findViewById<RecyclerView>(R.id.speakers_list).layoutManager =
            LinearLayoutManager(activity)

        // The list starts empty, and loadList fills it on every onResume.
        requireView().findViewById<RecyclerView>(R.id.speakers_list).adapter =
            SpeakersListAdapter(ArrayList(), defaultOnItemListener)

        setHasOptionsMenu(true)

        // toolbar_plus is looked up in the activity layout, and the button is left unwired if it
        // is absent. The click handler reads activity again at the moment of the click.
        activity?.let {
            it.findViewById<View>(R.id.toolbar_plus)?.let { toolbarPlus ->
                toolbarPlus.setOnClickListener {
                    activity?.let { navigateTo(it, AddSpeakerFragment.create(type)) }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu's add action goes through MainActivity with the current type, while the plus
        // button navigates directly.
        if (item.itemId == R.id.action_add) {
            (activity as MainActivity).onAddSpeaker(type)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun loadList() {
        // The database query runs off the main thread; the result is dropped if the view is gone by
        // then.
        val context = requireContext()
        thread {
            // devices stays null if the database instance or its DAO is null. Type 0 queries
            // speakers, and every other value queries headphones.
            val devices = AltecManagerDatabase.getInstance(context)
                ?.devicesDao()
                ?.let {
                    if (type == 0) {
                        it.getSpeakers()
                    } else {
                        it.getHeadphones()
                    }
                }

            // Nothing is posted once the fragment has lost its activity.
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                if (devices!!.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.no_devices).visibility = View.VISIBLE
                    // A type other than 0 or 1 leaves the placeholder text unchanged.
                    if (type == 0) {
                        requireView().findViewById<TextView>(R.id.no_devices).text =
                            getString(R.string.msg_no_speakers_added)
                    } else if (type == 1) {
                        requireView().findViewById<TextView>(R.id.no_devices).text =
                            getString(R.string.msg_no_headphones_added)
                    }
                    // The adapter is emptied too, so no rows it held before stay shown.
                    (requireView().findViewById<RecyclerView>(R.id.speakers_list).adapter as SpeakersListAdapter).updateData(devices)
                    return@runOnUiThread
                }
                requireView().findViewById<TextView>(R.id.no_devices).visibility = View.GONE
                // Match device to product
                val matchMap = ProductsCache.products?.map {
                    Pair(it.model, it)
                }?.toMap()
                val groupMap = ProductsCache.products?.map {
                    Pair(it.model, it.productGroup)
                }?.toMap()
                (requireView().findViewById<RecyclerView>(R.id.speakers_list).adapter as SpeakersListAdapter)
                    .run {
                        modelToProductMap = matchMap
                        // sortedBy is stable, so devices with equal models keep the order the
                        // database returned them in.
                        updateData(devices.sortedBy { it.model })
                    }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume shows a device added on another screen as soon as the user
        // returns here.
        loadList()

        activity?.let {
            if (it is MainActivity) {
                it.hide(R.id.header_speakers, R.id.scrollable_root)
                it.show(R.id.main_header, R.id.action_bar, R.id.toolbar_plus)
                // The menu entry passed to filterMenu follows the type, and any other type skips
                // the call.
                if (type == 0) {
                    it.filterMenu(R.id.action_speakers)
                } else if (type == 1) {
                    it.filterMenu(R.id.action_headphones)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.let {
            if (it is MainActivity) {
                it.hide(R.id.toolbar_plus)
                // These calls undo what onResume showed and filtered, so the two methods must stay
                // in step.
                it.filterMenu()
            }
        }
    }
}
