/*
 * Shows the products that have a quick start guide and downloads a guide as a PDF when its row is
 * tapped. onActivityCreated wires the list adapter, pull-to-refresh, search and the tab listener.
 * Each tab change, refresh or resume sets or reads type and calls updateData, which feeds setData,
 * first from ProductsCache and then from the network result. Taps go through view, which needs
 * storage permission before PdfDownloader runs. The request field holds the single live
 * subscription, and progressDialog is built once, then reused, hidden on pause and dismissed with
 * the view.
 */
package com.welvirel.am.fragments

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.welvirel.am.MainActivity
import com.welvirel.am.PdfDownloader
import com.welvirel.am.R
import com.welvirel.am.addSearch
import com.welvirel.am.applyCustomTabs
import com.welvirel.am.closeSearch
import com.welvirel.am.colorFilter
import com.welvirel.am.hide
import com.welvirel.am.show
import com.welvirel.am.adapters.QuickStartGuidesAdapter
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.Product
import com.welvirel.am.api.ProductsCache

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.alert

class QuickStartGuidesFragment : Fragment() {

    // 0 = speakers, 1 = headphones
    var type = 1

    /**
     * Built on the first granted download and shown again on later downloads instead of being
     * rebuilt.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Holds the subscription of the latest product request so that updateData and onDestroyView
     * can dispose it.
     */
    private var request: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_quick_start_guides, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.manuals_list).apply {
            layoutManager = LinearLayoutManager(activity)
            // The first callback gets the tapped Product; the !! on qsg holds for rows from
            // setData, because setData drops products whose guide URL is null or empty.
            adapter = QuickStartGuidesAdapter(ArrayList(), {
                view(it.qsg!!.url, it.model)
            }, {
                // The second callback gets a Boolean: true hides the list and shows the
                // nothing-found view, false does the reverse.
                with(requireView()) {
                    if (it) {
                        hide(findViewById(R.id.manuals_list))
                        show(findViewById(R.id.nothing_found))
                    } else {
                        show(findViewById(R.id.manuals_list))
                        hide(findViewById(R.id.nothing_found))
                    }
                }
            })
            val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            val drawable = ContextCompat.getDrawable(context, R.drawable.cutm_dvdr)
            // getDrawable returns null for a missing resource, and the !! makes that fail here
            // rather than later.
            dividerItemDecoration.setDrawable(drawable!!)
            addItemDecoration(dividerItemDecoration)
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            updateData()
        }

        // Search gets the same adapter instance the list uses, so it works on the rows setData put
        // there.
        addSearch(requireActivity(), requireView().findViewById<RecyclerView>(R.id.manuals_list).adapter as QuickStartGuidesAdapter)

        val tabs = requireActivity().findViewById<TabLayout>(R.id.tabs)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if (tab != null) colorFilter(tab, false)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) colorFilter(tab, true)
                // The second tab lists speakers, any other tab headphones
                if (tabs.selectedTabPosition == 1) {
                    type = 0
                    updateData()
                } else {
                    type = 1
                    updateData()
                }
                activity?.let { closeSearch(it) }
            }
        })

        applyCustomTabs()
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE through Dexter, and only on a grant shows the progress
     * dialog and starts the download.
     */
    private fun view(url: String, model: String) {
        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        if (progressDialog == null)
                            progressDialog = ProgressDialog.show(activity, "", getString(R.string.downloading))
                        else progressDialog?.show()
                        // The file name is the model lower-cased with spaces turned to
                        // underscores, so a model "Sound Pro 2" is saved as "sound_pro_2.pdf".
                        PdfDownloader.download(url, model.toLowerCase().replace(' ', '_') + ".pdf")
                    }

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                        // Continuing the request lets the system dialog appear again without a
                        // custom rationale screen.
                        token?.continuePermissionRequest()
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        // Only a permanent denial shows the alert; an ordinary denial does nothing
                        // and the next tap asks again.
                        if (response.isPermanentlyDenied) {
                            requireActivity().alert(R.string.permission_denied_external_storage, R.string.access_disabled) {
                                negativeButton(android.R.string.cancel) { it.dismiss() }
                                positiveButton(getString(R.string.open_settings)) {
                                    val intent = Intent()
                                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    // The package URI points the settings screen at this app's own
                                    // details page, where storage access can be turned on.
                                    intent.data = Uri.fromParts("package", context?.packageName, null)
                                    startActivity(intent)
                                }
                            }.show()
                        }
                    }
                }).check()
    }

    /**
     * A null list leaves the adapter as it was. Rows are sorted by productGroupUF descending, then
     * newest releasedAt first, then model ascending; two products with the same group and release
     * date, models "B" and "A", come out as "A" then "B".
     */
    fun setData(data: List<Product>?) {
        if (data != null) {
            val adapter = requireView().findViewById<RecyclerView>(R.id.manuals_list).adapter as QuickStartGuidesAdapter

            adapter.updateData(data
                    .filter { it.qsg?.url.isNullOrEmpty().not() }
                    .sortedWith(compareByDescending<Product> { it.productGroupUF }
                            .thenByDescending { it.releasedAt }
                            .thenBy { it.model }))
        }
    }

    fun updateData() {
        // The per-type cached lists are read only once ProductsCache.products is set, and a type
        // other than 0 or 1 skips the cache.
        if (ProductsCache.products != null) {
            when (type) {
                0 -> setData(ProductsCache.speakers)
                1 -> setData(ProductsCache.headphones)
            }
        }

        // The network request runs even when the cache has been shown, so the list is filled from
        // cache at once and replaced when the fresh result arrives. A request still running for the
        // other tab is disposed, so its late result cannot replace this tab's list.
        val observable = if (type == 0) AltecManagerApi.instance.speakerProducts
        else AltecManagerApi.instance.headphonesProducts

        request?.dispose()
        request = observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // The fresh collection replaces whatever the cache put in the list.
                    setData(it.data.collection)
                }, {
                    Log.e(MainActivity.TAG, "Could not get the products list " + it)
                    // On an error the cached rows, if any, stay on screen; only the loading
                    // indicators are cleared.
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                }, {
                    // The progress bar and pull-to-refresh spinner are cleared on completion, after
                    // the data has been set, or on an error.
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                })
    }

    override fun onResume() {
        super.onResume()
        // Every return to this fragment shows cached data at once and starts a new request.
        updateData()
        requireActivity().show(R.id.nav_quick_start_guides)
    }

    override fun onPause() {
        super.onPause()
        activity?.let { closeSearch(it) }
        // hide rather than dismiss keeps the dialog object so that view can show it again.
        progressDialog?.hide()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing stops the callbacks from calling requireView, which throws once the view is
        // gone.
        request?.dispose()
        progressDialog?.dismiss()
    }
}
