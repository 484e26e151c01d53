/*
 * Shows the seasonal buying guide as a list that refreshes on every resume and on
 * swipe-to-refresh. Each refresh first shows any non-empty list cached in ProductsCache.sbg, then
 * replaces it with the API result. Tapping a row starts a PDF download behind a progress dialog.
 * The fragment keeps one request and one dialog; the request is disposed and the dialog dismissed
 * when the view is destroyed.
 */
package com.welvirel.am.fragments

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.welvirel.am.InternalBrowserActivity
import com.welvirel.am.MainActivity
import com.welvirel.am.PdfDownloader
import com.welvirel.am.R
import com.welvirel.am.addSearch
import com.welvirel.am.hide
import com.welvirel.am.show
import com.welvirel.am.adapters.SeasonalBuyingGuideAdapter
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.ProductsCache
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_sbg.view.*

class SeasonalBuyingGuideFragment : Fragment() {

    // Created on the first download and reused after that; it is hidden in onPause and dismissed
    // in onDestroyView.
    var progressDialog: ProgressDialog? = null
    // Holds only the latest subscription, so updateData can cancel the previous request before it
    // starts another.
    private var request: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sbg, container, false)
    }

    // The adapter must be set here, before any refresh, because updateData and the search hookup
    // cast sbg_list.adapter to SeasonalBuyingGuideAdapter.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.sbg_list.layoutManager =
            LinearLayoutManager(context)

        view!!.sbg_list.adapter =
            SeasonalBuyingGuideAdapter(onItemClick = {download(it.doc.url, it.doc.name)}
                ,onEmptyList = {
                    // Swap the list for the "nothing found" text when there are no results
                    if (it) {
                        view!!.sbg_list.hide()
                        view!!.nothing_found.show()
                    } else {
                        view!!.sbg_list.show()
                        view!!.nothing_found.hide()
                    }
            }
            )

        view!!.sbg_list.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(context!!, R.drawable.cutm_dvdr)!!)
        })

        view!!.refresh.setOnRefreshListener {
            updateData()
        }

        (view!!.sbg_list.adapter as SeasonalBuyingGuideAdapter).apply {
            addSearch(activity, this)
        }
    }

    private fun download(url: String, name: String) {
        // The first tap creates and shows the dialog, and later taps show the same instance again.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.downloading))
        } else {
            progressDialog?.show()
        }
        PdfDownloader.download(url, name)
    }

    private fun view(url: String) {
        url.let {
            InternalBrowserActivity.start(activity, it)
        }
    }

    fun updateData() {
        // A non-empty cache is shown at once and the spinner hidden, so the list is visible while
        // the network call is still running.
        if (ProductsCache.sbg != null && !ProductsCache.sbg!!.isEmpty()) {
            (view!!.sbg_list.adapter as SeasonalBuyingGuideAdapter).updateData(ProductsCache.sbg!!)
            view!!.progress.hide()
        }

        request?.dispose()
        // subscribeOn moves the request onto the io scheduler, and observeOn delivers every
        // callback on the main thread, so the view can be touched safely in them.
        request = AltecManagerApi.instance.seasonalBuyingGuide
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
            {
                // An empty response keeps the previous cache, empties the list and reveals the
                // "nothing found" text.
                if (it.data.collection.isEmpty()) {
                    (view!!.sbg_list.adapter as SeasonalBuyingGuideAdapter).updateData(it.data.collection)
                    view!!.nothing_found.visibility = View.VISIBLE
                } else {
                    ProductsCache.sbg = it.data.collection
                    (view!!.sbg_list.adapter as SeasonalBuyingGuideAdapter).updateData(it.data.collection)
                }
            },
            {
                // On failure the list keeps whatever it last showed; only the spinner and the
                // pull-to-refresh indicator are cleared.
                Log.e(MainActivity.TAG, "Could not get the sbg list $it")
                view!!.progress.visibility = View.GONE
                view!!.refresh.isRefreshing = false
            },
            {
                // On completion the same two loading indicators are cleared as on error.
                view!!.progress.visibility = View.GONE
                view!!.refresh.isRefreshing = false
            }
        )
    }

    override fun onResume() {
        super.onResume()
        updateData()
        activity.show(R.id.nav_sbg, R.id.toolbar_search)
    }

    override fun onPause() {
        super.onPause()
        // The dialog is hidden rather than dismissed, so the next download can show it again.
        progressDialog?.hide()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the pending request so its callbacks never run against a view that no longer
        // exists.
        request?.dispose()
        progressDialog?.dismiss()
    }
}
