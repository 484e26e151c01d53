/*
 * Shows one saved speaker or headphone device and wires up its action buttons. The device comes in
 * through the fragment arguments set by create. onActivityCreated reads it back and looks up the
 * cached product with the same model. If the product's content flags differ from the device's, it
 * saves them to the database, then binds the views. Each button is driven by the product when one
 * matched, or by the values stored on the device otherwise. Quick start guides download through
 * PdfDownloader while a shared progress dialog is shown.
 */
package com.welvirel.am.fragments

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.welvirel.am.AltecManagerDatabase
import com.welvirel.am.MainActivity
import com.welvirel.am.PdfDownloader
import com.welvirel.am.data.Device
import com.welvirel.am.R
import com.welvirel.am.api.Product
import com.welvirel.am.api.ProductsCache
import com.welvirel.am.hide
import com.welvirel.am.hideKeyboard
import com.welvirel.am.navigateTo
import com.squareup.picasso.Picasso
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.fragment_speaker.*
import org.jetbrains.anko.alert

class SpeakerDetailFragment : Fragment() {
    /**
     * Set from the arguments in onActivityCreated. onResume reads it, which works because
     * onActivityCreated runs earlier in the fragment lifecycle.
     */
    lateinit var device: Device
    /**
     * Created on the first view call and reused after that. onPause only hides it, so a later view
     * call can show the same instance again.
     */
    var progressDialog: ProgressDialog? = null

    companion object {
        private const val ARGS_DEVICE = "ARGS_DEVICE"

        /**
         * The device is stored as a Serializable so it survives the fragment being recreated. A
         * fragment built without create has no arguments and fails at the `!!` in
         * onActivityCreated.
         */
        fun create(device: Device) = SpeakerDetailFragment().apply {
            arguments = Bundle()
            arguments?.putSerializable(ARGS_DEVICE, device)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_speaker, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Throws if the fragment was not built through create, because arguments is then null.
        device = arguments!!.get(ARGS_DEVICE) as Device

        // product ends up null in two cases: the cache list is null, or first finds no matching
        // model and throws NoSuchElementException. Either way, bindView falls back to the device's
        // stored fields.
        val product = try {
            ProductsCache.products?.first { it.model == device.model }
        } catch (e: NoSuchElementException) {
            // Do nothing
            null
        }

        // The sync runs before binding and mutates the same device instance that bindView's click
        // listeners capture, so those listeners see the updated flags.
        checkDeviceChanges(device, product)
        bindView(device, product)
    }

    /**
     * Example: product.hasFAQ is true and device.hasFaq is false. All three flags are then copied
     * to the device and the row is rewritten. When every flag already matches, nothing is written.
     */
    private fun checkDeviceChanges(device: Device, product: Product?) {

        // If there is difference, update the device
        if (product != null && (product.hasFAQ != device.hasFaq || product.hasTips != device.hasTips || product.hasTuts != device.hasTuts)) {
            device.hasFaq = product.hasFAQ
            device.hasTips = product.hasTips
            device.hasTuts = product.hasTuts
            // The context is taken before the worker thread starts, while the fragment is attached.
            val context = requireContext()
            // The write is fire-and-forget: nothing waits for it. If getInstance or devicesDao
            // returns null, no update happens.
            thread {
                AltecManagerDatabase.getInstance(context)?.devicesDao()?.updateDevice(device)
            }
        }
    }

    private fun bindView(device: Device, product: Product?) {

        // Product
        //-------------------------------------------------

        title.text = device.title
        // Shows the device name and the model on two separate lines.
        description_model.text = "${device.deviceName}\n${device.model}"

        // Delete
        //-------------------------------------------------
        delete.setOnClickListener {
            // Type 0 is treated as a speaker here. Any other type gets the headphone wording.
            val message = if (device.type == 0) {
                getString(R.string.remove_speaker_alert)
            } else {
                getString(R.string.remove_headphone_alert)
            }
            val delete = getString(R.string.delete)
            requireActivity().alert(message, delete) {
                negativeButton(android.R.string.cancel) { dialog -> dialog.dismiss() }
                positiveButton(delete) {
                    it.dismiss()
                    // The delete runs on a background thread; the toast, list refresh and back
                    // navigation must go back to the UI thread because they touch views and the
                    // fragment manager.
                    // The activity is taken before the thread starts, so leaving the screen before
                    // the delete finishes does not throw.
                    val activity = requireActivity()
                    // The toast, the list refresh and the back navigation run only after the
                    // delete call returns on the worker thread.
                    thread {
                        AltecManagerDatabase.getInstance(activity)?.devicesDao()?.delete(device)
                        activity.runOnUiThread {
                            // Unlike the dialog text, this message is hard-coded, with the same
                            // rule: type 0 means speaker, anything else means headphones.
                            val message = if (device.type == 0) "Speaker removed" else "Headphones removed"
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                            (activity as MainActivity).updateDevicesList()
                            // Returns to the screen that opened this one, after MainActivity has
                            // reloaded its device list.
                            fragmentManager?.popBackStack()
                        }
                    }

                }
            }.show()
        }

        // Settings
        //-------------------------------------------------

        settings.setOnClickListener {
            // Settings is always available, whether or not a product matched.
            activity.navigateTo(DeviceSettingsFragment.create(device))
        }


        // When a product matched, its fields decide which buttons work, taking precedence over the
        // values stored on the device.
        if (product != null) {

            // Photo
            //-------------------------------------------------
            if (product.picture.url.isNotEmpty()) {
                // Runs only for a non-empty URL. Otherwise the image view keeps whatever the
                // layout gives it.
                Picasso.get()
                    .load(product.picture.url)
                    .placeholder(R.drawable.placeholder_speaker)
                    .centerInside()
                    .fit()
                    .into(speaker_photo)
            }

            // Quick start guide
            //-------------------------------------------------

            if (product.qsg.url.isNotEmpty()) {
                product_qsg.setOnClickListener {
                    // The model is passed so view can name the downloaded PDF after it.
                    view(product.qsg.url, device.model)
                }
            } else {
                // A dimmed button gets no listener, so tapping it does nothing.
                product_qsg.alpha = .4f
            }

            // Product faq
            //-------------------------------------------------
            if (product.hasFAQ) {
                product_faq.setOnClickListener {
                    activity.navigateTo(ProductFaqFragment.create(device.model, device.type))
                }
            } else {
                product_faq.alpha = .4f
            }

            // FW OTA
            //-------------------------------------------------

            if (product.hasFWOTA) {
                firmware_update.setOnClickListener {
                    activity.navigateTo(FirmwareUpdateFragment.create(product, 0))
                }
            } else {
                // Firmware update is hidden outright rather than dimmed when the product lacks it.
                firmware_update.visibility = View.GONE
            }

            // Tutorials
            //-------------------------------------------------

            if (product.hasTuts) {
                product_tutorials.setOnClickListener {
                    activity.navigateTo(TutorialsFragment.create(device.model, device.type))
                }
            } else {
                product_tutorials.alpha = .4f
            }


            // Manuals
            //-------------------------------------------------


            if (product.productManuals?.isNotEmpty() == true) {
                // Only the first manual's URL is checked. A null URL makes `isEmpty() == false`
                // evaluate to false, so the button is hidden.
                if (product.productManuals[0].url?.isEmpty() == false) {
                    product_manual.visibility = View.VISIBLE
                    product_manual.setOnClickListener {
                        activity.navigateTo(ProductManualsFragment.create(product.model, true))
                    }
                } else {
                    product_manual.visibility = View.GONE
                }
            } else {
                product_manual.visibility = View.GONE
            }

            // Warm ups
            //-------------------------------------------------
            warm_up.setOnClickListener {
                // In this branch, warm ups are keyed by the product's type. The fallback branch
                // uses the device's type instead.
                activity.navigateTo(WarmUpFragment.create(product.type))
            }

            // Tips
            //----------------------------------------------------
            if (product.hasTips) {
                product_tips.setOnClickListener {
                    activity.navigateTo(TipsFragment.create(product.model, device.type))
                }
            } else {
                product_tips.alpha = .4f
            }

        }

        // Fallback branch: it uses the picture, guide URL and flags saved on the device. Firmware
        // update is always hidden here and the manual button is always dimmed.
        if (product == null && device != null) {
            if (device.pictureUrl.isNotEmpty()) {
                Picasso.get()
                        .load(device.pictureUrl)
                        .placeholder(R.drawable.placeholder_speaker)
                        .centerInside()
                        .fit()
                        .into(speaker_photo)
            }

            // Quick start guide
            //-------------------------------------------------

            if (device.qsgUrl.isNotEmpty()) {
                product_qsg.setOnClickListener {
                    view(device.qsgUrl,device.model)
                }
            } else {
                product_qsg.alpha = .4f
            }

            // Product faq
            //-------------------------------------------------
            if (device.hasFaq) {
                product_faq.setOnClickListener {
                    activity.navigateTo(ProductFaqFragment.create(device.model, device.type))
                }
            } else {
                product_faq.alpha = .4f
            }

            // FW OTA
            //-------------------------------------------------


            firmware_update.visibility = View.GONE


            // Tutorials
            //-------------------------------------------------

            if (device.hasTuts) {
                product_tutorials.setOnClickListener {
                    activity.navigateTo(TutorialsFragment.create(device.model, device.type))
                }
            } else {
                product_tutorials.alpha = .4f
            }


            // Manuals
            //-------------------------------------------------


            product_manual.alpha = .4f


            // Warm ups
            //-------------------------------------------------
            warm_up.setOnClickListener {
                // Keyed by the device's own type, because there is no product in this branch.
                activity.navigateTo(WarmUpFragment.create(device.type))
            }

            // Tips
            //----------------------------------------------------
            if (device.hasTips) {
                product_tips.setOnClickListener {
                    activity.navigateTo(TipsFragment.create(device.model, device.type))
                }
            } else {
                product_tips.alpha = .4f
            }

        }

        // Contact support
        //----------------------------------------------------

        contact_support.setOnClickListener {
            // Contact support is wired in both branches, keyed by the device type.
            activity.navigateTo(ContactSupport.create(device.type))
        }

        // Type 1 is headphones. Every other type keeps the layout's default remove label.
        if (device.type == 1){
            delete_tv.text = getString(R.string.remove_headphone)
        }

        // Header
        //----------------------------------------------------
        if(device.type == 1)
            // Type 1 hides the speakers header. Any other type hides the headphones header.
            my_speakers_header.hide()
        else
            my_headphones_header.hide()


    }

    override fun onPause() {
        super.onPause()
        // Hidden rather than dismissed, so the dialog is not left showing while the screen is
        // paused.
        progressDialog?.hide()
    }

    override fun onResume() {
        super.onResume()
        // Hides the toolbar search and the search bar every time the screen resumes.
        activity.hide(R.id.toolbar_search, R.id.search_bar)
        activity?.hideKeyboard()
        // Highlights the matching navigation entry. Types other than 0 and 1 leave the menu
        // unchanged.
        if (device.type == 0) {
            (getActivity() as MainActivity).filterMenu(R.id.nav_speaker)
        } else if (device.type == 1) {
            (getActivity() as MainActivity).filterMenu(R.id.nav_headphones)
        }

    }

    /**
     * Shows the progress dialog and starts the PDF download.
     */
    private fun view(url: String, model:String) {
        if (progressDialog == null)
            // The first call creates the dialog. Later calls reshow the hidden instance.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.downloading))
        else
            progressDialog?.show()
        // Only spaces are replaced. Example: the model "Life Jacket 2" becomes
        // "life_jacket_2.pdf".
        PdfDownloader.download(url, "${model.toLowerCase().replace(' ', '_')}.pdf")
    }

}
