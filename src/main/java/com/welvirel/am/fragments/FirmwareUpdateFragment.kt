/*
 * Shows a product's picture, device name and model, taken from a Product and an optional device
 * type that create stores in the fragment arguments. onActivityCreated reads both arguments, loads
 * the picture with Picasso or a placeholder, and links the updater row to a store page. The device
 * type decides which headers are visible. Each time the fragment resumes, it hides the expand
 * header and closes search on the host activity.
 */
package com.welvirel.am.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.welvirel.am.R
import com.welvirel.am.api.Product
import com.welvirel.am.closeSearch
import com.welvirel.am.hide
import com.welvirel.am.show
import com.squareup.picasso.Picasso

class FirmwareUpdateFragment : Fragment() {
    lateinit var product: Product
    /**
     * -1 means no device type was given, which is also the default of create.
     */
    private var deviceType: Int = -1


    companion object {
        private const val ARGS_PRODUCT = "ARGS_PRODUCT"
        private const val ARGS_TYPE = "ARGS_TYPE"

        fun create(product: Product, deviceType: Int = -1): FirmwareUpdateFragment {
            val fragment = FirmwareUpdateFragment()
            fragment.arguments = bundleOf(ARGS_PRODUCT to product, ARGS_TYPE to deviceType)
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_firmware_update,
            container,
            false
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        product = arguments!!.get(ARGS_PRODUCT) as Product
        // create always stores ARGS_TYPE, so a caller that leaves out deviceType still yields -1
        // here.
        deviceType = arguments!!.getInt(ARGS_TYPE)

        // An empty URL skips Picasso and sets the placeholder directly, because Picasso rejects an
        // empty path.
        if (product.picture.url.isNotEmpty()) {
            // The placeholder is shown until loading ends, and centerInside scales the image to
            // fit inside 300×200 while keeping its aspect ratio.
            Picasso.get()
                .load(product.picture.url)
                .placeholder(R.drawable.placeholder_speaker)
                .resize(300, 200)
                .centerInside()
                .into(requireView().findViewById<ImageView>(R.id.icon))
        } else {
            requireView().findViewById<ImageView>(R.id.icon)
                .setImageResource(R.drawable.placeholder_speaker)
        }
        requireView().findViewById<TextView>(R.id.title).text = product.deviceName
        requireView().findViewById<TextView>(R.id.model).text = product.model
        requireView().findViewById<LinearLayout>(R.id.firmware_updater).setOnClickListener {
            // ACTION_VIEW with an https URI hands the store page to whatever app handles that
            // link.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cchip.altecota")))
        }
        // Worked cases: -1 changes nothing, so the support header stays; 0 hides the support
        // header and shows the speakers header; 1 hides only the support header.
        if (deviceType > -1) {
            hide(requireView().findViewById(R.id.support_header))
            if (deviceType == 0) {
                show(requireView().findViewById(R.id.my_speakers_header))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        activity.hide(R.id.expand_header)
        // This runs on every resume; the let skips the call when the fragment has no activity.
        activity?.let { closeSearch(it) }
    }
}
