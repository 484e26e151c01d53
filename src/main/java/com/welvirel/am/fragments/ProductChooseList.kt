/*
 * Shows a product list split into two tabs, filtered by a caller-supplied predicate and sorted,
 * and reports the tapped product through a callback. Instances come from create, which sets the
 * lateinit callbacks, icon and title; building the fragment any other way leaves them unset, and
 * onActivityCreated would throw. onActivityCreated wires the adapter, search, swipe refresh and
 * tabs, renders any cached products, then always requests fresh ones. updateData stores the
 * response in ProductsCache and re-renders the current type through setData. type 0 means speakers
 * on tab position 1; type 1 means headphones on tab position 0.
 */
package com.welvirel.am.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.addSearch
import com.welvirel.am.adapters.ProductChooseAdapter
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.Product
import com.welvirel.am.api.ProductsCache
import com.welvirel.am.applyCustomTabs
import com.welvirel.am.closeSearch
import com.welvirel.am.colorFilter
import com.welvirel.am.disable
import com.welvirel.am.hide
import com.welvirel.am.show
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ProductChooseList : Fragment() {
    /**
     * Chooses the visible list: 0 shows speakers and 1 shows headphones. It sets the initial tab
     * and is rewritten whenever the user picks a tab.
     */
    var type: Int = 1
    /**
     * When true, the first tab's view, the headphones tab, is disabled once setup finishes.
     */
    var disableHeadphones: Boolean = false
    private lateinit var typeIcon: String
    private lateinit var title: String

    lateinit var onItem: (Product) -> Unit
    private lateinit var filter: (Product) -> Boolean

    /**
     * These are snapshots taken at construction. They are re-read from the cache before every
     * render.
     */
    var headphones: List<Product>? = ProductsCache.headphones
    var speakers: List<Product>? = ProductsCache.speakers
    private var request: Disposable? = null

  override  fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_product_choose, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // set custom title
        if (title.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.header_title).text = title
        }

        // set adapter
        requireView().findViewById<RecyclerView>(R.id.products_list).layoutManager =
            LinearLayoutManager(
                context
            )
        // The trailing lambda gets a boolean from the adapter. True swaps the list for the
        // nothing_found view, and false restores the list.
        val adapter = ProductChooseAdapter(context, mutableListOf(), { onItem(it) }) {
            if (it) {
                requireView().findViewById<View>(R.id.products_list).hide()
                requireView().findViewById<View>(R.id.nothing_found).show()
            } else {
                requireView().findViewById<View>(R.id.products_list).show()
                requireView().findViewById<View>(R.id.nothing_found).hide()
            }
        }
        adapter.typeIcon = typeIcon
        requireView().findViewById<RecyclerView>(R.id.products_list).adapter = adapter
        val divider = DividerItemDecoration(context, RecyclerView.VERTICAL)
        val dividerDrawable = ContextCompat.getDrawable(context!!,R.drawable.cutm_dvdr)
        divider.setDrawable(dividerDrawable!!)

        requireView().findViewById<RecyclerView>(R.id.products_list).addItemDecoration(divider)

        // set adding search
        val act = activity
        // This reads back the same adapter instance created above, so search acts on the list that
        // setData fills.
        val adapt = requireView().findViewById<RecyclerView>(R.id.products_list).adapter as ProductChooseAdapter
        act.addSearch(adapt)

        // assign swipe refresh to data refresher
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)
            .setOnRefreshListener {
                updateData()
            }

        // set tabs listener
        val tabs: TabLayout = activity!!.findViewById(R.id.tabs)
        applyCustomTabs()
        // The tab is selected before the listener is attached, so this does not trigger setData or
        // closeSearch. The initial data is rendered further down.
        if (type == 0) tabs.getTabAt(1)?.select() else tabs.getTabAt(0)?.select()

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.colorFilter(false)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.colorFilter(true)
                // The branch uses the TabLayout's current position rather than the tab argument.
                if (tabs.selectedTabPosition == 1) {
                    setData(speakers)
                    type = 0
                } else {
                    setData(headphones)
                    type = 1
                }
                activity?.closeSearch()
            }

        })


        // set initial data
        if (ProductsCache.products != null) {
            // The cache is used only when products is non-null. Otherwise the list stays empty
            // until updateData returns.
            headphones = ProductsCache.headphones
            speakers = ProductsCache.speakers
            when (type) {
                0 -> setData(speakers)
                1 -> setData(headphones)
            }
        }

        // The network refresh runs even when cached data was just shown.
        updateData()

        if (disableHeadphones) {
            // The TabLayout's first child is taken as the tab strip, and that strip's first child
            // is the position 0 headphones tab.
            val tabStrip = tabs.getChildAt(0) as ViewGroup
            val tab = tabStrip.getChildAt(0)
            tab.disable()
        }
    }

    fun setData(data: List<Product>?) {
        data?.let {
            val adapter = requireView().findViewById<RecyclerView>(R.id.products_list).adapter as ProductChooseAdapter
            // A null list is ignored. Items are filtered first, then sorted by higher
            // productGroupUF, then newer releasedAt, then model ascending. For example, two items
            // with the same group and date are ordered A before B by model.
            adapter.updateData(it.filter { filter(it) }
                .sortedWith(
                    compareByDescending ( Product::productGroupUF )
                        .thenByDescending ( Product::releasedAt)
                        .thenBy ( Product::model )
                ))
        }
    }

    fun updateData() {
        // Disposing the previous subscription stops an older response from overwriting a newer
        // one.
        request?.dispose()
        request = AltecManagerApi.instance.products
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // On a null payload only the progress bar is hidden here. The refresh spinner is
                // stopped in the completion callback.
                if (it.data != null) {
                    ProductsCache.products = it.data.collection
                    headphones = ProductsCache.headphones
                    speakers = ProductsCache.speakers
                    when (type) {
                        0 -> setData(speakers)
                        1 -> setData(headphones)
                    }
                }
                else {
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                }

            }, {
                // On failure, whatever list is already shown stays in place, and both loading
                // indicators are cleared.
                Log.e(MainActivity.TAG, "Could not get the speakers list ${it}")
                requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            }, {

                requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false

            })
    }



    override fun onResume() {
        super.onResume()
        // The product search action is shown while this fragment is resumed. onPause closes the
        // search again.
        activity.show(R.id.appbar_search_product)
    }

    override fun onPause() {
        super.onPause()
        activity?.closeSearch()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here stops the callbacks, which call requireView, from running after the view
        // is destroyed.
        request?.dispose()
    }

    companion object {
        /**
         * With the default empty title, the header keeps the text from its layout.
         */
        fun create(onItem: (Product)->Unit,
                   filter: (Product)->Boolean,
                   typeIcon: String = "Q",
                   title: String = ""
                    ): ProductChooseList {
            val list = ProductChooseList()
            list.onItem = onItem
            list.filter = filter
            list.typeIcon = typeIcon
            list.title = title
            return list
        }
    }
}
