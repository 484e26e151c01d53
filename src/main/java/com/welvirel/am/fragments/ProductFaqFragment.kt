/*
 * Fetches the question-and-answer entries for one model and shows them in a RecyclerView, with
 * topic headers above their questions. The `create` method must set `model` before the fragment
 * runs. `onActivityCreated` wires up the list, the empty-state toggle, pull-to-refresh, search and
 * the device headers. `onResume` calls `updateData`, which keeps its one live subscription in
 * `request`, and `onDestroyView` disposes of it.
 */
package com.welvirel.am.fragments

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.addSearch
import com.welvirel.am.adapters.QAListAdapter
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.closeSearch
import com.welvirel.am.hide
import com.welvirel.am.show
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_product_faq.*

class ProductFaqFragment : Fragment() {

    // -1 leaves the support view visible. Any larger value hides it, and 0 or 1 also shows the
    // speakers or headphones header.
    private var deviceType: Int = -1


    // This is lateinit, so reading it in `updateData` before `create` has set it throws
    // UninitializedPropertyAccessException.
    private lateinit var model: String
    // Kept so that a new fetch or the teardown of the view can cancel the one still pending.
    private var request: Disposable? = null

    companion object {
        fun create(model: String, deviceType: Int = -1): ProductFaqFragment {
            val instance = ProductFaqFragment()
            instance.model = model
            instance.deviceType = deviceType
            return instance
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_product_faq, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        qa_list.apply {
            layoutManager = LinearLayoutManager(activity)

            // Given to the adapter as `onEmptyList`: true swaps the list for the `nothing_found`
            // view, and false swaps it back.
            val handleEmptyState: (isEmpty: Boolean) -> Unit = {
                if (it) {
                    qa_list.hide()
                    nothing_found.show()
                } else {
                    qa_list.show()
                    nothing_found.hide()
                }
            }

            adapter =
                QAListAdapter(
                    context,
                    onEmptyList = handleEmptyState
                )

            refresh.setOnRefreshListener { updateData() }

            addSearch(activity, qa_list.adapter as QAListAdapter)
            // For example, deviceType 1 hides support and shows the headphones header, while 2
            // hides support and shows no header.
            if (deviceType > -1) {
                support.hide()
                if (deviceType == 0) {
                    my_speakers_header.show()
                } else if (deviceType == 1) {
                    my_headphones_header.show()
                }
            }
        }
    }

    fun updateData() {
        // Cancelling the earlier fetch first stops two overlapping refreshes from both rewriting
        // the list.
        request?.dispose()
        request = AltecManagerApi.instance
            .getFaqsByModel(
                model = model
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ faq ->
                Log.d(MainActivity.TAG, "Got ${faq.data.collection.size} Faq items")
                // Topics are visited in key order, and empty ones are skipped: {"b": [q1], "a":
                // []} yields [header "b", q1].
                val faqItems = mutableListOf<QAListAdapter.QAItem>()

                // Only the first collection entry is shown: each non-empty topic
                // becomes a header item followed by its question/answer items.
                for (item in faq.data.collection[0].qa.toSortedMap()) {

                    if (item.value.isNotEmpty()) {
                        faqItems.add(
                            QAListAdapter.QAItem(item.key)
                        )

                        for (map in item.value) {

                            // Each map must hold both a "question" and an "answer" key.
                            faqItems.add(
                                QAListAdapter.QAItem(
                                    map.get("question")!!,
                                    map.get("answer")!!
                                )
                            )
                        }
                    }
                }

                (qa_list.adapter as QAListAdapter).update(faqItems)

                // Expand the first question once the list has been laid out.
                Handler().postDelayed({
                    // Position 1 is the first question under the first header. If that row has not
                    // been bound yet, the lookup gives null and nothing is clicked.
                    qa_list
                        .findViewHolderForAdapterPosition(1)
                        ?.itemView
                        ?.performClick()
                }, 1)

            }, { error ->
                Log.e(MainActivity.TAG, "Could not get the faq list $error")
                // The success handler does not touch either indicator, so they are cleared only
                // here or in the completion handler.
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
        activity.show(R.id.nav_faq)
    }

    override fun onPause() {
        super.onPause()
        // Closes the search that `addSearch` attached when the view was set up.
        activity?.let { closeSearch(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here keeps a late response from reaching the views of a destroyed layout.
        request?.dispose()
    }
}
