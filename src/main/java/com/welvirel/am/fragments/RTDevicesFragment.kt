/*
 * Shows a searchable list of speaker products and, when one is tapped, opens RTActivity for its
 * model once camera permission is granted. onActivityCreated builds the adapter with an empty list
 * and registers it for search. onResume fetches data and adjusts the activity's toolbar and
 * navigation, and onPause reverts the filter menu and closes search. updateData shows cached
 * speakers first, then replaces them with the list returned by the API. Permissions are handled
 * through Dexter, and after a permanent denial the user is offered a dialog that leads to the
 * app's settings page.
 */
package com.welvirel.am.fragments

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.RTActivity
import com.welvirel.am.addSearch
import com.welvirel.am.adapters.RTListAdapter
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.Product
import com.welvirel.am.api.ProductsCache
import com.welvirel.am.closeSearch
import com.welvirel.am.hide
import com.welvirel.am.show
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_rt_devices.*
import org.jetbrains.anko.alert
import java.util.ArrayList

class RTDevicesFragment : Fragment() {
    var mUserRequestedInstall = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_rt_devices, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The adapter starts empty and rows arrive through setData. The second callback receives
        // true when nothing matches, and then swaps the list for the empty-state view.
        rt_list.adapter = RTListAdapter(activity, ArrayList(), {
            viewRT(it.model)
        }, {
            if (it) {
                rt_list.hide()
                nothing_found.show()
            } else {
                rt_list.show()
                nothing_found.hide()
            }
        })

        val dividerItemDecoration = DividerItemDecoration(
            context,
            DividerItemDecoration.VERTICAL
        )
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(context!!, R.drawable.cutm_dvdr)!!)
        rt_list.addItemDecoration(dividerItemDecoration)

        activity.addSearch(rt_list.adapter as RTListAdapter)
    }

    private fun viewRT(model: String) {
        // Checks the CAMERA permission first. RTActivity is started only from the granted
        // callback, and the model is passed under the "model" extra key.
        Dexter.withActivity(activity)
            .withPermission(Manifest.permission.CAMERA)
            .withListener(object : PermissionListener {
                private val TAG = "RTDevicesFragment"

                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    val intent = Intent(activity?.baseContext, RTActivity::class.java)
                    intent.putExtra("model", model)
                    startActivity(intent)
                }

                // A plain denial does nothing, so the next tap asks again. Only a permanent
                // denial, after which the system no longer shows the prompt, leads to the settings
                // dialog.
                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    // check for permanent denial of permission
                    if (response.isPermanentlyDenied) {
                        showSettingsDialog()
                    }
                }

                // Goes straight on to the system prompt without first showing any explanation.
                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                    token.continuePermissionRequest()
                }
            }).check()
    }

    fun showSettingsDialog() {
        // The positive button opens this app's details page in system settings, where a
        // permanently denied permission can be switched back on.
        requireActivity().alert(R.string.access_disabled_message, R.string.access_disabled) {
            negativeButton(android.R.string.cancel) { it.dismiss() }
            positiveButton(getString(R.string.open_settings)) {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", context?.packageName, null)
                startActivity(intent)
            }
        }.show()
    }

    fun updateData() {
        // Once products has been cached, its speakers list is shown before the network answer
        // arrives. If speakers is null, setData shows an empty list instead.
        if (ProductsCache.products != null) {
            setData(ProductsCache.speakers)
        }

        // The subscription is not stored, so each call starts its own request. A response whose
        // data is null leaves the current rows unchanged.
        AltecManagerApi.instance.speakerProducts.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                if (it.data != null) {
                    setData(it.data.collection)
                }
            }, {
                Log.e(MainActivity.TAG, "Could not get the speakers list $it")
            }, {
            })
    }

    override fun onResume() {
        super.onResume()
        updateData()
        // While this screen is visible, the bottom navigation is hidden and the search frame, menu
        // button and search icon are shown.
        activity?.findViewById<View>(R.id.bottom_navigation)?.hide()
        listOf(R.id.search_edit_frame, R.id.menu_button, R.id.toolbar_search).forEach {
            activity?.findViewById<View>(it)?.show()
        }
        (activity as MainActivity).filterMenu(R.id.filter_main)
    }

    override fun onPause() {
        super.onPause()
        (activity as MainActivity).filterMenu()
        activity?.closeSearch()
    }

    fun setData(data:List<Product>?) {
        (rt_list.adapter as RTListAdapter).updateData(data ?: listOf())
    }
}
