/*
 * Loads the news list from AltecManagerApi and splits it by year. A pager picks the year, and
 * NewsAdapter shows that year's items. Each resume triggers a fetch, and pull-to-refresh triggers
 * another. A successful response replaces data, resets the pager to its year keys and fills the
 * adapter for pager_view.current. The adapter reports when the list is empty, and the list and the
 * nothing_found view are swapped in response.
 */
package com.welvirel.am.fragments

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.welvirel.am.InternalBrowserActivity
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.addSearch
import com.welvirel.am.closeSearch
import com.welvirel.am.hide
import com.welvirel.am.show
import com.welvirel.am.adapters.NewsAdapter
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.News
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_altec_news.*
import java.util.Calendar

class AltecNews : Fragment() {

    /**
     * Keys are four-digit year strings. The field is first set by a successful fetch that returns
     * items, so setPager must not run before that.
     */
    lateinit var data: Map<String, List<News>>
    /**
     * Holds the fetch in progress, so it can be cancelled by a newer fetch or when the view is
     * destroyed.
     */
    private var request: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_altec_news, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        news_list.layoutManager = LinearLayoutManager(context)
        news_list.adapter = NewsAdapter(
                onItemClick = { news -> open(news.url) },
                onEmptyList = { empty ->
                    if (empty) {
                        news_list.hide()
                        nothing_found.show()
                    } else {
                        news_list.show()
                        nothing_found.hide()
                    }
                }
        )
        val itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(context!!, R.drawable.cutm_dvdr)!!)
        news_list.addItemDecoration(itemDecoration)
        refresh.setOnRefreshListener { updateData() }
        // The adapter is registered with the activity's search, so search results are shown
        // through the same adapter as the pager.
        activity.addSearch(news_list.adapter as NewsAdapter)
    }

    private fun open(url: String) {
        InternalBrowserActivity.start(activity, url)
    }

    fun setPager() {
        // Every key has four digits, so a plain string sort orders the years chronologically, for
        // example "2018" before "2019".
        pager_view.updateDate(data.keys.toList().sorted())
        pager_view.setOnContentChanged { newValue ->
            if (data.containsKey(newValue)) {
                val adapter = news_list.adapter as NewsAdapter
                adapter.updateData(data[newValue]!!)
                // Switching year closes any open search, so the new year's list is not shown
                // alongside a stale search.
                activity?.closeSearch()
            }
        }
    }

    @SuppressLint("CheckResult")
    fun updateData() {
        // Cancelling the previous request first keeps an older response from overwriting a newer
        // one.
        request?.dispose()
        request = AltecManagerApi
                .instance
                .news
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    if (response.data.collection.isNotEmpty()) {
                        // Group the news by the year of their timestamp
                        data = response.data.collection.groupBy { news ->
                            val calendar = Calendar.getInstance()
                            calendar.timeInMillis = news.timestamp
                            // A timestamp whose calendar year is 2020 lands under the key "2020".
                            // The year is read in the device's default time zone.
                            calendar.get(Calendar.YEAR).toString()
                        }
                        setPager()
                        val adapter = news_list.adapter as NewsAdapter
                        adapter.updateData(data[pager_view.current]!!)
                    }
                }, { e -> Log.e(MainActivity.TAG, "Could not get the news list " + e)
                    // The error and completion handlers both hide the progress view and stop the
                    // refresh spinner.
                    progress.visibility = View.GONE; refresh.isRefreshing = false },
                { progress.visibility = View.GONE; refresh.isRefreshing = false })
    }

    override fun onResume() {
        super.onResume()
        updateData()
        activity.show(R.id.toolbar_search)
    }

    override fun onPause() {
        super.onPause()
        activity?.closeSearch()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here stops callbacks from reaching views after they are destroyed.
        request?.dispose()
    }
}
