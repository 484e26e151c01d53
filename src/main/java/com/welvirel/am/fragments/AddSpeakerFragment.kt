/*
 * Shows a list of products, either speakers or headphones, picked by the activity's tabs. The list
 * is filled first from ProductsCache and then refreshed from AltecManagerApi. The field type is
 * shared by the initial tab choice, the tab listener and the network callback, so each of them
 * renders the same category. Adapter callbacks open the detail screen, the serial number dialog or
 * the image preview, and swap the list for the empty view. The activity search is bound to the
 * same adapter and is closed on tab change and on pause.
 */
package com.welvirel.am.fragments

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.tabs.TabLayout
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.addSearch
import com.welvirel.am.applyCustomTabs
import com.welvirel.am.closeSearch
import com.welvirel.am.colorFilter
import com.welvirel.am.hide
import com.welvirel.am.show
import com.welvirel.am.adapters.ProductAdapter
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.Product
import com.welvirel.am.api.ProductsCache

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_add_speaker.*

class AddSpeakerFragment : Fragment() {

    companion object {
        /**
         * The type is set before the fragment is attached and is only read in onActivityCreated;
         * the default of 1 opens on headphones.
         */
        fun create(type: Int = 1): AddSpeakerFragment {
            val f = AddSpeakerFragment()
            f.type = type

            return f
        }
    }

    private val TAG = AddSpeakerFragment::class.java.simpleName

    // These are copied from the cache when the fragment is built and may be null until products
    // have loaded; setData ignores null.
    var headphones = ProductsCache.headphones
    var speakers = ProductsCache.speakers
    // The tab position is the reverse of type: type 0 selects tab 1, and type 1 selects tab 0.
    var type = 1 // 0 - speakers, 1 - headphones
    // Holds the only active fetch, so a new refresh or destroying the view can cancel it.
    private var request: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_speaker, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        products_list.layoutManager = LinearLayoutManager(context)

        val itemDecor = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(
            activity!!,
            R.drawable.horizontal_divider
        )
        itemDecor.setDrawable(drawable!!)
        products_list.addItemDecoration(itemDecor)

        // Non-empty gallery images, or the main picture when there are none
        fun galleryOrPicture(product: Product) = product.gallery
            .map { it.url }
            .filter { it.isNotEmpty() }
            .ifEmpty { listOf(product.picture.url) }

        // onEmptyList receives true when the adapter has nothing to show, and the list is then
        // hidden in favour of nothing_found.
        products_list.adapter = ProductAdapter(context, onItemClick = {
            (activity as MainActivity).navigateTo(
                AddDeviceDetailsFragment.create(it),
                saveToBackstack = true
            )
        }, onInfoClick = {
            SerialNumberDialogFragment.create(it.type).show(fragmentManager!!, "")

        }, onImageSetClick =  {
            ImageSetPreviewFragment.create(galleryOrPicture(it)).show(fragmentManager!!, "")
        }, onEmptyList =  {
            if (it) {
                products_list.hide()
                nothing_found.show()
            } else {
                products_list.show()
                nothing_found.hide()
            }
        })
        refresh.setOnRefreshListener { updateData() }

        activity.addSearch(products_list.adapter as ProductAdapter)

        val tabs = activity!!.findViewById<TabLayout>(R.id.tabs)

        tabs.background = ColorDrawable(resources.getColor(R.color.add_device_tabs_b))
        applyCustomTabs()

        // The tab is selected before the listener is added, so this call does not reach
        // onTabSelected; the cached data below fills the list instead.
        if (type == 0) {
            tabs.getTabAt(1)?.select()
        } else {
            tabs.getTabAt(0)?.select()
        }

        tabs.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.colorFilter(false)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.colorFilter(true)

                val selectedTabPosition = tabs.selectedTabPosition
                // Tab positions other than 0 and 1 leave both the data and type unchanged.
                if ( selectedTabPosition == 1) {
                    setData(speakers)
                    type = 0
                } else if ( selectedTabPosition == 0) {
                    setData(headphones)
                    type = 1
                }

                activity?.closeSearch()
            }
        })

        // Cached products are shown at once, so the list is not empty while the network refresh
        // below is running.
        if (ProductsCache.products != null) {
            headphones = ProductsCache.headphones
            speakers = ProductsCache.speakers

            if (type == 0) {
                setData(speakers)
            } else if (type == 1) {
                setData(headphones)
            }
        }

        updateData()
    }

    // A null list leaves the adapter as it is. Products are sorted by productGroupUF descending,
    // then by newest releasedAt, then by model ascending. For example, two items in the same group
    // released on the same date are ordered by model, so A comes before B.
    fun setData(data: List<Product>?) {
        data?.let {
            val sorted = it
                .sortedWith(
                    compareBy(Product::productGroupUF).reversed()
                        .thenByDescending(Product::releasedAt)
                        .thenBy(Product::model)
                )

            (products_list.adapter as ProductAdapter).updateData(sorted)
        }
    }

    fun updateData() {
        // The previous subscription is disposed first, so a slower earlier response cannot
        // overwrite the newest one.
        request?.dispose()
        // The request runs on the io scheduler, and all callbacks run on the main thread, where
        // they may touch views.
        request = AltecManagerApi.instance.products
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                if (response.data != null) {
                    // The cache is updated first, and the local lists are then re-read from it, so
                    // other screens that use ProductsCache also see the new data.
                    ProductsCache.products = response.data.collection
                    headphones = ProductsCache.headphones
                    speakers = ProductsCache.speakers

                    if (type == 0) {
                        setData(speakers)
                    } else if (type == 1) {
                        setData(headphones)
                    }
                } else {
                    // Hidden here when data is null, and also on error or completion.
                    progress.visibility = View.GONE
                }
            }, {
                Log.e(MainActivity.TAG, "Could not get the speakers list " + it)
                progress.visibility = View.GONE
                refresh.isRefreshing = false
            }, {
                // Completion stops both the progress bar and the pull-to-refresh spinner, just as
                // the error branch does.
                progress.visibility = View.GONE
                refresh.isRefreshing = false
            })
    }

    override fun onResume() {
        super.onResume()
        // The toolbar buttons are switched on every resume, because other screens set their own.
        activity.hide(R.id.more_menu_button, R.id.toolbar_plus)
        activity.show(R.id.more_actions, R.id.toolbar_close, R.id.toolbar_settings)

        (activity as MainActivity).filterMenu(R.id.filter_3)
    }

    override fun onPause() {
        super.onPause()
        (activity as MainActivity).filterMenu()
        // The search is closed on pause so that a query does not carry over to the next screen.
        activity?.closeSearch()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fetch is disposed here so that a late response does not reach synthetic views that
        // no longer exist.
        request?.dispose()
    }
}
