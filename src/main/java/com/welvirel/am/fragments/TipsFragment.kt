/*
 * Shows a list of tips in a RecyclerView, either for every product or for the one model passed to
 * create. onActivityCreated sets up the adapter, pull-to-refresh, search and the activity's tab
 * bar. Resuming, refreshing and selecting a tab all call updateData. updateData shows cached tips
 * first when listing all products, then requests fresh data on an io thread and passes it to
 * setData on the main thread, which sorts it into the adapter. The type field filters the
 * all-products list, and request holds the single in-flight call.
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
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.addSearch
import com.welvirel.am.applyCustomTabs
import com.welvirel.am.closeSearch
import com.welvirel.am.colorFilter
import com.welvirel.am.adapters.TipsAdapter
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.ProductsCache
import com.welvirel.am.api.Tip
import com.welvirel.am.api.TipResponse
import com.welvirel.am.hide
import com.welvirel.am.show
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class TipsFragment : Fragment() {

  companion object {
    /**
     * An empty model lists tips for all products under tabs, while a non-empty one hides the tabs
     * and fetches only that model. A deviceType of 0 or 1 hides the support view and shows the
     * speakers or headphones header; -1 leaves the layout as inflated.
     */
    fun create(model: String, deviceType: Int = -1): TipsFragment {
      val f = TipsFragment()
      f.model = model
      f.deviceType = deviceType
      return f
    }
  }

  /**
   * This is the product type compared with modelInfo.type when filtering the all-products list.
   * Tab selection sets it to 0 or 1.
   */
  var type = 1
  private var model = ""
  private var deviceType = -1
  /**
   * This is the subscription of the latest tips request. It is disposed before a new request
   * starts and when the view is destroyed.
   */
  private var request: Disposable? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_tips_trics, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    requireView().findViewById<RecyclerView>(R.id.tip_list).apply {
      // Swaps the list for the empty-state text when the adapter reports no items
      adapter = TipsAdapter(requireContext()) {
        if (it) {
          requireView().findViewById<RecyclerView>(R.id.tip_list)?.hide()
          requireView().findViewById<View>(R.id.nothing_found).show()
        } else {
          requireView().findViewById<RecyclerView>(R.id.tip_list)?.show()
          requireView().findViewById<View>(R.id.nothing_found).hide()
        }
      }
      val dividerItemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
      dividerItemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.cutm_dvdr)!!)
      addItemDecoration(dividerItemDecoration)
    }


    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
      updateData()
    }

    // The cast depends on the TipsAdapter assigned to this list just above.
    activity.addSearch(requireView().findViewById<RecyclerView>(R.id.tip_list).adapter as TipsAdapter)

    val tabs = requireActivity().findViewById<TabLayout>(R.id.tabs)
    tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      override fun onTabReselected(tab: TabLayout.Tab?) { }

      override fun onTabUnselected(tab: TabLayout.Tab?) {
        if (tab != null) {
          tab.colorFilter(false)
        }
      }

      override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.colorFilter(true)
        // The second tab lists product type 0, any other tab type 1
        if (tabs.selectedTabPosition == 1) {
          type = 0
          updateData()
        } else {
          type = 1
          updateData()
        }
        activity?.closeSearch()
      }
    })

    // With a model given, the tabs are hidden, because the per-model response is shown without
    // type filtering.
    if (model.isEmpty()) {
      applyCustomTabs()
    } else {
      activity?.findViewById<View>(R.id.tabs)?.visibility = View.GONE
    }

    if (deviceType > -1) {
      requireView().findViewById<View>(R.id.support).also {
        it.hide()
      }
      when (deviceType) {
        0 -> {
          requireView().findViewById<View>(R.id.my_speakers_header).also {
            it.show()
          }
        }
        1 -> {
          requireView().findViewById<View>(R.id.my_headphones_header).also {
            it.show()
          }
        }
      }
    }
  }

  /**
   * Tips sort by productGroupUF descending, then by releasedAt newest first, then by model
   * ascending. For example, groups "B" and "A" put every "B" tip first. Null keys end up last
   * under both descending steps.
   */
  fun setData(data: List<Tip>) {
    val adapter = requireView().findViewById<RecyclerView>(R.id.tip_list).adapter as TipsAdapter
    adapter.updateData(
            data.sortedWith(
                    compareBy<Tip> {
                      it.modelInfo?.productGroupUF
                    }.reversed()
                            .thenByDescending {
                              it.modelInfo?.releasedAt
                            }
                            .thenBy {
                              it.modelInfo?.model
                            }
            )
    )
  }

  fun updateData() {
    // Cached tips give an instant list when listing all products. The network request below still
    // runs and replaces it.
    ProductsCache.tips?.let { cachedTips ->
      if (cachedTips.isNotEmpty() && model.isEmpty()) {
        setData(cachedTips.filter { it.modelInfo?.type == type }.sortedBy { it.modelInfo?.model })
        requireView().findViewById<View>(R.id.progress).hide()
      }
    }

    val all = model.isEmpty()

    val req = if (all) AltecManagerApi.instance.getTips()
            else AltecManagerApi.instance.getTipsByModel(model = model)

    // Disposing the previous request stops an older response from overwriting the list after a
    // quick tab switch or refresh.
    request?.dispose()
    // The call runs on the io scheduler, and every callback runs on the main thread because the
    // callbacks touch views.
    request = req.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response: TipResponse ->

              if (response.data.collection.isEmpty()) {
                // An empty response clears the adapter and forces the empty-state text to show.
                setData(response.data.collection)
                requireView().findViewById<TextView>(R.id.nothing_found).visibility = View.VISIBLE
              } else {
                requireView().findViewById<RecyclerView>(R.id.tip_list)?.apply {
                  if (model.isEmpty()) {
                    // Only the full, unfiltered collection is cached, so either tab can later be
                    // filtered from it.
                    ProductsCache.tips = response.data.collection
                    setData(response.data.collection.filter { it.modelInfo?.type == type }.sortedBy { it.modelInfo?.model })
                  } else {
                    setData(response.data.collection)
                  }
                }
              }

            }, { err ->
              Log.e(MainActivity.TAG, "Could not get the tips list " + err)
              // On error, the spinner and the refresh indicator stop, and the list keeps its
              // earlier contents.
              requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
              requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            }, {
              // Completion stops the spinner and the refresh indicator after a successful
              // response.
              requireView().findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
              requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
            })
  }

  override fun onResume() {
    super.onResume()
    // The list reloads every time the fragment resumes.
    updateData()

    activity.show(R.id.help)
  }

  override fun onPause() {
    super.onPause()
    activity?.closeSearch()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Disposing here keeps callbacks from calling requireView after the view is gone, which would
    // throw.
    request?.dispose()
  }
}
