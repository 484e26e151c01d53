/*
 * Shows a list of video tutorials, either for one model passed to create or for all products,
 * filtered by the product type of the selected tab. updateData paints cached tutorials at once
 * when no model is set, then fetches from AltecManagerApi on an io thread and repaints on the main
 * thread. Selecting a tab sets type and calls updateData again. Only the latest request is kept,
 * and it is disposed when the view is destroyed.
 */
package com.welvirel.am.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.VideoPlaybackActivity
import com.welvirel.am.YoutubePlaybackActivity
import com.welvirel.am.addSearch
import com.welvirel.am.applyCustomTabs
import com.welvirel.am.closeSearch
import com.welvirel.am.colorFilter
import com.welvirel.am.hide
import com.welvirel.am.show
import com.welvirel.am.adapters.TutorialsListAdapter
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.ProductsCache
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_tutorials.*

class TutorialsFragment : Fragment() {

	// Empty means tab mode, where tabs are customized and results are filtered by type. Non-empty
	// fetches only this model's tutorials and hides the tabs.
	private var model = ""
	// At -1 no header is shown. Any higher value hides support, then 0 shows the speakers header
	// and 1 the headphones header.
	private var deviceType = -1
	// At 0 tutorials are filtered by speaker models, at 1 by headphone models. A tab selected at
	// position 1 gives 0, and any other position gives 1.
	var type = 1
	private var request: Disposable? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View = inflater.inflate(R.layout.fragment_tutorials, container, false)

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		tutorials_list.layoutManager = LinearLayoutManager(context)
		// The first lambda plays a tapped tutorial's video. The second gets whether the list is
		// hidden and swaps it with the empty view.
		tutorials_list.adapter = TutorialsListAdapter(null, {
			video(url = it.video.url)
		}) { hidden ->
			if (hidden) {
				tutorials_list.hide()
				nothing_found.show()
			} else {
				tutorials_list.show()
				nothing_found.hide()
			}
		}
		refresh.setOnRefreshListener { updateData() }

		addSearch(activity, tutorials_list.adapter as TutorialsListAdapter)

		when {
			deviceType > -1 -> {
				support.hide()
				when (deviceType) {
					0 -> my_speakers_header.show()
					1 -> my_headphones_header.show()
				}
			}
		}

		// The listener is added in both modes, even when the tabs view is gone.
		val tabs = activity!!.findViewById<TabLayout>(R.id.tabs)
		when {
			model.isEmpty() -> applyCustomTabs()
			else -> activity?.findViewById<View?>(R.id.tabs)?.visibility = View.GONE
		}
		tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabReselected(tab: TabLayout.Tab?) {

			}

			override fun onTabUnselected(tab: TabLayout.Tab?) {
				tab?.colorFilter(false)
			}

			override fun onTabSelected(tab: TabLayout.Tab?) {
				tab?.colorFilter(true)
				when {
					tabs.selectedTabPosition == 1 -> {
						type = 0
						updateData()
					}
					else -> {
						type = 1
						updateData()
					}
				}
				activity?.closeSearch()
			}
		})
	}

	private fun video(url: String) {
		val intent = Intent(
			activity,
			if (url.contains("youtube.com")) YoutubePlaybackActivity::class.java else VideoPlaybackActivity::class.java
		)
		intent.putExtra("URL", url)
		startActivity(intent)
	}

	fun updateData() {
		// Showing cached data first lets a tab switch redraw before the network answers.
		val tutorials = ProductsCache.tutorials
		if (tutorials != null) {
			if (tutorials.isNotEmpty())
				if (model.isEmpty()) {
					// A tutorial is kept only if its first model is in this list.
					val list = if (type == 0) ProductsCache.speakers!!.map { it.model }
					else ProductsCache.headphones!!.map { it.model }
					// Keep only tutorials whose first model belongs to the selected product type
					(tutorials_list.adapter as TutorialsListAdapter).updateData(
						tutorials.filter { t -> t.models.isNotEmpty() && list.contains(t.models[0]) }
							.sortedBy { o -> o.title })
					progress.hide()
				}
		}
		val source = when {
			model.isNotEmpty() -> AltecManagerApi.instance.getTutorialsByModel(model = model)
			else -> AltecManagerApi.instance.getTutorials()
		}

		// Disposing the old request stops an earlier, slower response from overwriting results for
		// a newly selected type.
		request?.dispose()
		request = source.observeOn(AndroidSchedulers.mainThread())
			.subscribeOn(Schedulers.io())
			.subscribe({
				when {
					// An empty response empties the list and shows the empty view.
					it.data.collection.isEmpty() -> {
						(tutorials_list.adapter as TutorialsListAdapter).updateData(it.data.collection)
						nothing_found.visibility = View.VISIBLE
					}
					else -> when {
						model.isEmpty() -> {
							// Only unfiltered, model-less results are cached, because the type
							// filter is applied again on every call.
							ProductsCache.tutorials = it.data.collection
							val list = if (type == 0) ProductsCache.speakers!!.map { s -> s.model }
							else ProductsCache.headphones!!.map { h -> h.model }
							(tutorials_list.adapter as TutorialsListAdapter).updateData(
								it.data.collection.filter { t ->
									t.models.isNotEmpty() && list.contains(t.models[0])
								}.sortedBy { o -> o.title }
							)
						}
						else -> {
							(tutorials_list.adapter as TutorialsListAdapter)
								.updateData(it.data.collection.sortedBy { t -> t.title })
						}
					}
				}
			}, {
				// Error and completion both clear the progress bar and the pull-to-refresh
				// spinner.
				Log.e(MainActivity.TAG, "Could not get the tutorials list $it")
				progress.visibility = View.GONE
				refresh.isRefreshing = false
			}, {
				progress.visibility = View.GONE
				refresh.isRefreshing = false
			})
	}

	override fun onResume() {
		super.onResume()
		// Data is refetched on every resume.
		updateData()
		activity.show(R.id.toolbar_search)
	}

	override fun onPause() {
		super.onPause()
		activity?.closeSearch()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Disposing stops callbacks from touching views that no longer exist.
		request?.dispose()
	}

	companion object {
		/**
		 * Omitting deviceType gives -1, so no header is shown and support stays visible.
		 */
		fun create(model: String, deviceType: Int = -1): TutorialsFragment {
			val fragment = TutorialsFragment()
			fragment.model = model
			fragment.deviceType = deviceType
			return fragment
		}
	}
}
