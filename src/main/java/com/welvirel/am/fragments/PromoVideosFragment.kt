/*
 * Shows a searchable list of promo videos and opens a tapped entry's URL in VideoPlaybackActivity.
 * onActivityCreated sets up the adapter, divider, pull-to-refresh and search once, and onResume
 * calls updateData each time the screen returns. updateData shows any cached promos at once, then
 * fetches fresh ones, stores them in ProductsCache and pushes them to the same adapter. The one
 * live request is held in a field, so a newer fetch or the end of the view can cancel it.
 */
package com.welvirel.am.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.VideoPlaybackActivity
import com.welvirel.am.addSearch
import com.welvirel.am.adapters.PromoVideosAdapter
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.ProductsCache
import com.welvirel.am.hide
import com.welvirel.am.show
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_promo_videos.*

class PromoVideosFragment : Fragment() {
    // Subscription of the most recent promo fetch; it stays null until updateData first runs.
    private var request: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_promo_videos, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The first callback receives the tapped item. The second receives true when the adapter
        // has nothing to show, and then swaps the list for the empty-state view.
        promo_list.adapter = PromoVideosAdapter({
            view(it.video.url)
        }, {
            if (it) {
                promo_list.hide()
                nothing_found.show()
            } else {
                promo_list.show()
                nothing_found.hide()
            }
        })

        val dividerItemDecoration = DividerItemDecoration(
            context,
            DividerItemDecoration.VERTICAL
        )
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(context!!, R.drawable.cutm_dvdr)!!)
        promo_list.addItemDecoration(dividerItemDecoration)

        refresh.setOnRefreshListener {
            updateData()
        }

        activity.addSearch(promo_list.adapter as PromoVideosAdapter)
    }

    private fun view(url: String) {
        val intent = Intent(activity, VideoPlaybackActivity::class.java)
        intent.putExtra("URL", url)
        startActivity(intent)
    }

    fun updateData() {
        // Cached promos are shown first so the list is not blank during the fetch. A null or empty
        // cache leaves the progress indicator visible until the request ends.
        if (ProductsCache.promos?.isNotEmpty() == true) {
            (promo_list.adapter as PromoVideosAdapter).updateData(ProductsCache.promos!!)
            progress.hide()
        }

        // Network work runs on the io scheduler; results and errors are delivered on the main
        // thread so the views can be touched, until a newer request or the view's end disposes it.
        request?.dispose()
        request = AltecManagerApi.instance.promoVideos.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // The cache is written before the adapter is updated, so a later updateData call
                // starts from these items.
                ProductsCache.promos = it.data.collection
                (promo_list.adapter as PromoVideosAdapter).updateData(it.data.collection)
            }, {
                Log.e(MainActivity.TAG, "Could not get the tutorials list $it")
                // The error and completion paths both hide the progress indicator and stop the
                // pull-to-refresh spinner; the onNext path does neither.
                progress.visibility = View.GONE
                refresh.isRefreshing = false
            }, {
                progress.visibility = View.GONE
                refresh.isRefreshing = false
            })
    }

    override fun onResume() {
        super.onResume()
        updateData()
        activity.show(R.id.toolbar_search)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels any fetch still running so that its callbacks cannot reach views that no longer
        // exist.
        request?.dispose()
    }
}
