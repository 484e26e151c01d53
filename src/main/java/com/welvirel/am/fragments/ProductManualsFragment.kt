/*
 * Lists the manuals of one product model in a searchable list, and downloads a tapped manual as a
 * PDF once storage permission is granted. The fragment is built through create, which stores the
 * model and a from-device flag in its arguments. onActivityCreated reads them, looks the product
 * up in ProductsCache, builds the adapter, styles the screen for speakers or headphones when
 * opened from a device, fills the list and attaches search. Tapping a manual runs view, which asks
 * for permission and starts the download behind a progress dialog; that dialog is hidden on pause
 * and dismissed when the view is destroyed.
 */
package com.welvirel.am.fragments

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.welvirel.am.PdfDownloader
import com.welvirel.am.R
import com.welvirel.am.addSearch
import com.welvirel.am.adapters.ProductManualsAdapter
import com.welvirel.am.api.Product
import com.welvirel.am.api.ProductsCache
import com.welvirel.am.closeSearch
import com.welvirel.am.hide
import com.welvirel.am.show
import org.jetbrains.anko.alert

class ProductManualsFragment : Fragment() {
    lateinit var model: String
    var fromDevice: Boolean = false
    /**
     * Created on the first granted download and reused by later ones.
     */
    var progressDialog: ProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_product_manuals, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        model = arguments!!.getString(ARGS_MODEL)!!
        // A missing key gives false, so the device styling is skipped.
        fromDevice = arguments!!.getBoolean(ARGS_FROM_DEVICE)
        // Null when the cache is not loaded or no product has this model; the list then stays
        // empty and no header is shown.
        val product = ProductsCache.products?.firstOrNull { it.model == model }

        requireView().findViewById<RecyclerView>(R.id.manuals_list).apply {
            layoutManager = LinearLayoutManager(activity)
            // The adapter starts empty. Manuals with a null or empty url ignore taps, and the
            // second callback swaps the list for the nothing_found view whenever the adapter
            // reports no rows, such as after a search matches nothing.
            adapter = ProductManualsAdapter(arrayListOf(),
                { manual -> if(!manual.url.isNullOrEmpty()) view(manual.url, manual.name) },
                {isEmpty ->
                    if(isEmpty) {
                        requireView().findViewById<View>(R.id.manuals_list).hide()
                        requireView().findViewById<View>(R.id.nothing_found).show()
                    }
                    else {
                        requireView().findViewById<View>(R.id.manuals_list).show()
                        requireView().findViewById<View>(R.id.nothing_found).hide()
                    }
                })
        }

        // Any type other than 0 gets the headphone row colour, but only types 0 and 1 show a
        // header.
        if(product != null && fromDevice) {
            val adapter = requireView().findViewById<RecyclerView>(R.id.manuals_list).adapter as ProductManualsAdapter
            // type 0 is a speaker, type 1 a headphone
            adapter.alterColor = if(product.type == 0) R.color.prod_manuals_speakers_row else R.color.prod_manuals_headphones_row
            requireView().findViewById<View>(R.id.support).hide()

            if(product.type == 0) {
                requireView().findViewById<View>(R.id.my_speakers_header).show()
            }
            else if(product.type == 1){
                requireView().findViewById<View>(R.id.my_headphones_header).show()
            }
        }

        // This repeats the lookup above and gets the same product; setData ignores null.
        setData(ProductsCache.products?.firstOrNull { it.model == model })

        // Search filters this same adapter instance, so it has to run after the adapter is set;
        // otherwise the cast fails.
        addSearch(activity, requireView().findViewById<RecyclerView>(R.id.manuals_list).adapter as ProductManualsAdapter)
    }

    companion object {
        private const val ARGS_MODEL = "ARGS_MODEL"
        private const val ARGS_FROM_DEVICE = "ARGS_FROM_DEVICE"

        fun create(model: String, fromDevice: Boolean = false): ProductManualsFragment {
            // Use this instead of the constructor; model is lateinit and onActivityCreated reads
            // it from the arguments, so a fragment built without create throws on the first lookup.
            return ProductManualsFragment().apply { arguments = bundleOf(ARGS_MODEL to model, ARGS_FROM_DEVICE to fromDevice) }
        }
    }

    private fun view(url: String, name: String) {
        Dexter.withActivity(activity)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    if(progressDialog == null) {
                        progressDialog = ProgressDialog.show(activity, "", getString(R.string.downloading))
                    }else {
                        progressDialog?.show()
                    }
                    // Only spaces are replaced, so "User Guide EN" is saved as
                    // "user_guide_en.pdf".
                    PdfDownloader.download(url, name.toLowerCase().replace(' ', '_')+".pdf")
                }

                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                    // Continues the request without a custom explanation, so the system prompt
                    // shows again.
                    token?.continuePermissionRequest()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    // A denial that is not permanent does nothing, and the next tap asks again.
                    if(response.isPermanentlyDenied) {
                        requireActivity().alert(R.string.permission_denied_external_storage, R.string.access_disabled) {
                            negativeButton(android.R.string.cancel) { it.dismiss() }
                            positiveButton(getString(R.string.open_settings)) {
                                startActivity(Intent().apply {
                                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    // A package URI with this app's name opens its own settings
                                    // page, where storage access can be turned on.
                                    data = Uri.fromParts("package", context?.packageName, null)
                                })
                            }
                        }.show()
                    }
                }
            }).check()
    }

    fun setData(data: Product?) {
        if(data != null) {
            requireView().findViewById<RecyclerView>(R.id.manuals_list).adapter.apply {
                this as ProductManualsAdapter
                // Rows are ordered by manual name, ascending.
                updateData(data.productManuals.sortedBy { it.name })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with closeSearch in onPause, so the search action only shows while this screen is
        // in front.
        activity.show(R.id.search)
    }

    override fun onPause() {
        super.onPause()
        activity?.closeSearch()
        // Hiding keeps the dialog for the next download; onDestroyView dismisses it.
        progressDialog?.hide()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        progressDialog?.dismiss()
    }
}
