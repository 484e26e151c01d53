/*
 * Shows a searchable list of deals fed first from ProductsCache and then from the API.
 * onActivityCreated builds the list, a divider, the pull-to-refresh hook, and an adapter whose
 * callbacks open a deal's url or switch between the list and the nothing_found message. updateData
 * shows any non-empty cached deals at once, then subscribes to the deals request. A non-empty
 * response replaces both the cache and the adapter data. onResume and every refresh call
 * updateData again, and the single request field lets each new call or onDestroyView cancel the
 * previous subscription.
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
import com.welvirel.am.InternalBrowserActivity
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.addSearch
import com.welvirel.am.adapters.DealsAdapter
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.Deals
import com.welvirel.am.api.ProductsCache
import com.welvirel.am.hide
import com.welvirel.am.show
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class DealsFragment : Fragment() {

    /**
     * Holds the current deals subscription so a new updateData or onDestroyView can dispose it. It
     * stays null until the first request.
     */
    private var request: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_deals, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated runs after onCreateView has returned, so requireView is available
        // here.
        requireView().findViewById<RecyclerView>(R.id.deals_list).layoutManager = LinearLayoutManager(context)
        // A tapped deal opens its url in InternalBrowserActivity. onEmptyList lets the adapter
        // itself toggle between the list and the nothing_found text.
        requireView().findViewById<RecyclerView>(R.id.deals_list).adapter = DealsAdapter(onItemClick = { deals: Deals -> view(deals.url) },
                onEmptyList = { empty: Boolean ->
                    if (empty) {
                        requireView().findViewById<View>(R.id.deals_list).hide()
                        requireView().findViewById<View>(R.id.nothing_found).show()
                    } else {
                        requireView().findViewById<View>(R.id.deals_list).show()
                        requireView().findViewById<View>(R.id.nothing_found).hide()
                    }
                })

        val dividerItemDecoration = DividerItemDecoration(
                context, DividerItemDecoration.VERTICAL)
        // The !! makes a missing divider drawable throw here.
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.cutm_dvdr)!!)
        requireView().findViewById<RecyclerView>(R.id.deals_list).addItemDecoration(dividerItemDecoration)
        // A pull to refresh repeats the whole updateData path: the cache first, then the network
        // request.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            updateData()
        }

        (requireView().findViewById<RecyclerView>(R.id.deals_list).adapter as DealsAdapter).apply {
            activity.addSearch(this)
        }
    }

    private fun view(url: String) {
        InternalBrowserActivity.start(activity, url)
    }

    fun updateData() {
        // Cached deals are shown at once only when the cache is non-empty. A null or empty cache
        // leaves the spinner visible until the request ends.
        ProductsCache.deals?.let {
            if (it.isNotEmpty()) {
                (requireView().findViewById<RecyclerView>(R.id.deals_list).adapter as DealsAdapter).updateData(it)
                requireView().findViewById<ProgressBar>(R.id.progress).hide()
            }
        }
        // The request runs on the io scheduler and results are delivered on the main thread. A
        // newer request or the view's destruction disposes it, so no callback outlives the view.
        request?.dispose()
        request = AltecManagerApi.instance.deals.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(
                { response ->
                    if (response.data.collection.isEmpty()) {
                        // An empty response shows nothing_found and leaves ProductsCache as it
                        // was, so older cached deals remain for the next call.
                        requireView().findViewById<TextView>(R.id.nothing_found).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.deals_list).visibility = View.GONE
                    } else {
                        // Only a non-empty result replaces the cache and the adapter data.
                        ProductsCache.deals = response.data.collection
                        (requireView().findViewById<RecyclerView>(R.id.deals_list).adapter as DealsAdapter).updateData(response.data.collection)
                    }
                },
                { e ->
                    Log.e(MainActivity.TAG, "Could not get the tutorials list $e")
                    // On error, any deals the cache put in the list stay displayed.
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                },
                {
                    // Completion, like an error, hides the spinner and stops the refresh indicator.
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                }
        )
    }

    override fun onResume() {
        super.onResume()
        // Every resume shows the cache again and starts a fresh request.
        updateData()
        activity.show(R.id.back, R.id.toolbar_search)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here stops callbacks that call requireView, which throws once the view is
        // gone.
        request?.dispose()
    }
}
