/*
 * Lists the speakers that support over-the-air firmware updates and opens a detail screen for the
 * one tapped. onActivityCreated builds the adapter from whatever ProductsCache already holds.
 * onResume and pull-to-refresh both call updateData, which fetches products off the main thread,
 * writes them back into ProductsCache and hands the re-filtered list to the adapter. The single
 * request handle is cancelled before each new fetch and when the view is destroyed. Search is
 * shown on resume and closed on pause.
 */
package com.welvirel.am.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.welvirel.am.R
import com.welvirel.am.addSearch
import com.welvirel.am.adapters.FirmwareUpdatesAdapter
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.Product
import com.welvirel.am.api.ProductsCache
import com.welvirel.am.closeSearch
import com.welvirel.am.hide
import com.welvirel.am.navigateTo
import com.welvirel.am.show
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_firmware_updates_list.view.*

class FirmwareUpdatesListFragment : Fragment() {
    // In-flight products fetch; its callbacks dereference view!!, so it must be disposed before
    // the view goes away.
    private var request: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_firmware_updates_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view exists here because onCreateView has already returned it.
        view!!.products_list.layoutManager = LinearLayoutManager(context)

        // May be empty on first display until updateData refills the cache.
        val list = getItems()

        val adapter = FirmwareUpdatesAdapter(context, list, onItemClick = {product ->
            activity.navigateTo(FirmwareUpdateFragment.create(product))
        }, onEmptyList = {isEmpty ->
            if (isEmpty) {
                // An empty adapter swaps the list for the nothing_found placeholder, and a
                // non-empty one swaps it back.
                view!!.products_list.hide()
                view!!.nothing_found.show()
            } else {
                view!!.products_list.show()
                view!!.nothing_found.hide()
            }
        })
        view!!.products_list.adapter = adapter
        view!!.refresh.setOnRefreshListener {
            updateData()
        }
        // The adapter is handed to the activity's search.
        activity.addSearch(adapter)
        val decoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        // Both !! throw if the context or the drawable is missing.
        decoration.setDrawable(ContextCompat.getDrawable(context!!, R.drawable.cutm_dvdr)!!)
        view!!.products_list.addItemDecoration(decoration)
    }

    // Shows only speakers with over-the-air firmware, ordered by product group and then model;
    // empty until the cache holds speakers.
    private fun getItems(): MutableList<Product> {
        return ProductsCache.speakers.orEmpty()
                .filter { product -> product.hasFWOTA }
                .sortedWith(compareBy({ it.productGroup }, { it.model }))
                .toMutableList()
    }

    private fun updateData() {
        // Cancelling first means only the latest response updates the cache and the adapter.
        request?.dispose()
        // subscribeOn puts the network call on the io scheduler wherever it sits in the chain, and
        // observeOn delivers results on the main thread so views can be touched.
        request = AltecManagerApi.instance.products
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    ProductsCache.products = response?.data?.collection
                    (view!!.products_list.adapter as FirmwareUpdatesAdapter).updateData(getItems())
                }, { e ->
                    Log.e("FirmwareUpdatesList", e.message ?: "")
                    // The spinner is stopped on error and on completion, but not after each item.
                    view!!.refresh.isRefreshing = false
                }) {
                    view!!.refresh.isRefreshing = false
                }
    }

    override fun onResume() {
        super.onResume()
        // Refetches on every resume, so returning to this screen refreshes the list.
        updateData()
        activity.show(R.id.search)
    }

    override fun onPause() {
        super.onPause()
        activity?.closeSearch()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        request?.dispose()
    }
}
