/*
 * Shows a form that either registers a catalogue product as a new user device or edits a stored
 * device, depending on which companion factory built the fragment. onActivityCreated fills the
 * views from the product or device, sets up the date picker and wires the Add and Cancel buttons,
 * and Add validates the input before handing it to save. save does its database work on a
 * background thread. It rejects a serial already stored by another device, then either inserts a
 * new Device and posts it to the server, or updates the existing record. onResume and onPause hide
 * and restore views of the host activity while the form is shown.
 */
package com.welvirel.am.fragments

import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.welvirel.am.AltecManagerDatabase
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.Product
import com.welvirel.am.api.UserDevice
import com.welvirel.am.data.Device
import com.welvirel.am.data.PersonalData
import com.welvirel.am.hide
import com.welvirel.am.hideKeyboard
import com.welvirel.am.show
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import kotlin.concurrent.thread
import org.jetbrains.anko.alert

class AddDeviceDetailsFragment : Fragment() {

    /**
     * A non-null product means add mode. create(product) sets it, and onActivityCreated and the
     * Add listener read it.
     */
    var product: Product? = null
    /**
     * A non-null device means edit mode. save changes this same object in place and then stores it
     * with updateDevice.
     */
    private var device: Device? = null

    companion object {
        /**
         * Factory for add mode: the fragment starts with product set and device null.
         */
        fun create(product: Product) : AddDeviceDetailsFragment {
            val fragment = AddDeviceDetailsFragment()
            fragment.product = product

            return fragment
        }

        /**
         * Factory for edit mode: the fragment starts with device set and product null.
         */
        fun create(device: Device) : AddDeviceDetailsFragment {
            val fragment = AddDeviceDetailsFragment()
            fragment.device = device

            return fragment
        }

        var TAG: String = AddDeviceDetailsFragment::class.java.simpleName
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_device_details, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<ImageView>(R.id.ic_info).setOnClickListener {
            // The device type comes from whichever of product or device is set, and the serial
            // number dialog is built for that type.
            val deviceType = if (product != null) product!!.type else device!!.type
            SerialNumberDialogFragment.create(deviceType).show(fragmentManager!!, "")
        }

        //Add mode
        if (product != null) {
            // The image is loaded only when the URL is non-null and non-empty; otherwise the
            // layout's own icon stays. resize(300, 200) with centerInside fits the picture inside
            // that box without cropping.
            if (product!!.picture.url != null && !product!!.picture.url!!.isEmpty()) {
                Picasso.get().load(product!!.picture.url).placeholder(R.drawable.placeholder_speaker)
                        .resize(300, 200).centerInside()
                        .into(requireView().findViewById<ImageView>(R.id.icon))
            }
            requireView().findViewById<TextView>(R.id.title).text = product!!.deviceName
            // Type 1 selects the headphone header text, and every other type selects the speaker
            // text.
            requireView().findViewById<TextView>(R.id.add_header_text).text = getString(
                    if (product!!.type == 1) R.string.add_headphone_info else R.string.add_speaker_info)
            requireView().findViewById<TextView>(R.id.model).text = product!!.model
            // The name field starts as the catalogue name, and the user may change it before
            // saving.
            requireView().findViewById<EditText>(R.id.device_name).setText(product!!.deviceName)
        }

        //Edit mode
        if (device != null) {
            Log.d(TAG, "devId ${device?.id}")
            if (!device!!.pictureUrl!!.isEmpty()) {
                Picasso.get().load(device!!.pictureUrl).placeholder(R.drawable.placeholder_speaker)
                        .resize(300, 200).centerInside()
                        .into(requireView().findViewById<ImageView>(R.id.icon))
            }
            requireView().findViewById<TextView>(R.id.title).text = device!!.deviceName
            requireView().findViewById<TextView>(R.id.model).text = device!!.model
            // In edit mode the header shows the catalogue deviceName, while the editable field
            // shows the user's own title.
            requireView().findViewById<EditText>(R.id.device_name).setText(device!!.title)
            requireView().findViewById<EditText>(R.id.device_serial).setText(device!!.serial)
            // The contact fields are filled only when personal data exists; otherwise they stay as
            // laid out.
            if (device!!.personalData != null) {
                requireView().findViewById<EditText>(R.id.full_name).setText(device!!.personalData!!.fullName)
                requireView().findViewById<EditText>(R.id.email).setText(device!!.personalData!!.email)
                requireView().findViewById<EditText>(R.id.phone).setText(device!!.personalData!!.phone)
                requireView().findViewById<EditText>(R.id.address).setText(device!!.personalData!!.address)
            }
            // Only the label changes to Save. The listener below is the same one used in add mode,
            // and save picks the branch.
            requireView().findViewById<TextView>(R.id.add).text = getString(R.string.save)
            // Type 1 shows the headphone edit header and any other type the speaker one; the add
            // header is hidden in both cases.
            if (device!!.type == 1)
                show(requireView().findViewById(R.id.edit_headphone_header))
            else
                show(requireView().findViewById(R.id.edit_speaker_header))
            hide(requireView().findViewById(R.id.add_header))
        }

        // The calendar defaults to the current moment and is overwritten by the stored purchase
        // time, in milliseconds, when editing.
        val calendar = Calendar.getInstance()
        if (device != null) {
            calendar.time = Date(device!!.purchaseTimestamp)
        }
        //Init picker with the stored purchase date, or today when adding
        requireView().findViewById<DatePicker>(R.id.date_picker).init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null)

        // The order of the picker's spinners is changed after init so the day comes first.
        reOrderPicker(requireView().findViewById<DatePicker>(R.id.date_picker))

        requireView().findViewById<TextView>(R.id.add).setOnClickListener {
            // Validation stops at the first empty field, shows an alert and returns without
            // calling save. A name made only of spaces is not empty, so it passes.
            var deviceTitle = requireView().findViewById<EditText>(R.id.device_name).text.toString()
            if (deviceTitle.isEmpty()) {
                requireActivity().alert(getString(R.string.validation_device_name), getString(R.string.alert)) {
                    positiveButton(android.R.string.ok) { it.dismiss() }
                }.show()
                return@setOnClickListener
            }

            val serial = requireView().findViewById<EditText>(R.id.device_serial).text.toString()
            if (serial.isEmpty()) {
                requireActivity().alert(getString(R.string.validation_device_serial), getString(R.string.alert)) {
                    positiveButton(android.R.string.ok) { it.dismiss() }
                }.show()
                return@setOnClickListener
            }

            // These reads repeat the two above, and they are the values save receives.
            val productName = requireView().findViewById<EditText>(R.id.device_name).text.toString()
            val serialNumber = requireView().findViewById<EditText>(R.id.device_serial).text.toString()

            // The product field is passed on. In edit mode it is null, so inside save only the
            // device branch runs.
            save(productName, serialNumber, product, getPurchaseTimestamp(), PersonalData(
                    requireView().findViewById<EditText>(R.id.full_name).text.toString(),
                    requireView().findViewById<EditText>(R.id.email).text.toString(),
                    requireView().findViewById<EditText>(R.id.phone).text.toString(),
                    requireView().findViewById<EditText>(R.id.address).text.toString()
            ))
        }

        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            activity?.hideKeyboard()
            // AddDeviceDetailsActivity holds the form alone, so Cancel closes it as saving does.
            if (activity is MainActivity) fragmentManager?.popBackStack() else activity?.finish()
        }
    }

    /**
     * Returns the picked date at midnight local time, in epoch milliseconds. DatePicker.month is
     * zero-based like GregorianCalendar's, so 0 maps to January on both sides.
     */
    fun getPurchaseTimestamp() : Long{
        val datePicker = requireView().findViewById<DatePicker>(R.id.date_picker)
        return GregorianCalendar(datePicker.year, datePicker.month, datePicker.dayOfMonth).timeInMillis
    }

    /**
     * Finds the framework DatePicker's spinner children through platform resource ids, then moves
     * the day spinner to index 0. Whatever order the other two had stays the same behind it.
     */
    fun reOrderPicker(picker: DatePicker) {
        val yearSpinnerId = Resources.getSystem().getIdentifier("year", "id", "android")
        val monthSpinnerId = Resources.getSystem().getIdentifier("month", "id", "android")
        val daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android")

        val pickerId:Int = Resources.getSystem().getIdentifier("pickers","id", "android");

        val yearSpinner:NumberPicker = picker.findViewById(yearSpinnerId)
        val monthSpinner:NumberPicker = picker.findViewById(monthSpinnerId)
        val daySpinner:NumberPicker = picker.findViewById(daySpinnerId)

        val pickerLayout:LinearLayout = picker.findViewById(pickerId);
        // A view can have only one parent, so the day spinner is detached before it is reinserted
        // at the front.
        pickerLayout.removeView(daySpinner);
        pickerLayout.addView(daySpinner,0);

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Used after a new device is added. It hides the keyboard first, then MainActivity goes to its
     * home screen, and any other activity finishes.
     */
    fun close() {
        activity?.hideKeyboard()
        // Started by AddDeviceDetailsActivity there is no home screen to return to, so it ends.
        (activity as? MainActivity)?.homeClick() ?: activity?.finish()
    }

    /**
     * Used after an edit is saved: it pops this fragment so the previous screen shows again.
     */
    fun goBack() {
        fragmentManager?.popBackStack()
        activity?.hideKeyboard()
    }

    /**
     * The lookup, insert and update run inside thread, off the main thread, and every alert, toast
     * and navigation step is posted back through runOnUiThread.
     */
    fun save(title: String, serial: String, product: Product?, purchaseTimestamp: Long, personalData: PersonalData) {
        thread {
            //Cannot insert device with same serial number
            val existingDevice = AltecManagerDatabase.getInstance(activity!!)?.devicesDao()?.getDeviceBySerialNumber(serial)
            // A match blocks the save unless the fragment is editing a device whose serial equals
            // the one typed. For example, editing a device with serial S and keeping S finds that
            // same device and continues. In add mode device is null, so any stored match blocks.
            if (existingDevice != null && device?.serial != serial) {
                requireActivity().runOnUiThread {
                    requireActivity().alert(getString(R.string.device_serial_already_added), getString(R.string.alert)) {
                        positiveButton(android.R.string.ok) { it.dismiss() }
                    }.show()
                }
                return@thread
            }

            product?.let {
                // The new record is built from the typed values, the chosen product, the picked
                // timestamp and the contact data.
                val devInfo =  Device(title, serial, it, purchaseTimestamp, personalData)
                AltecManagerDatabase.getInstance(activity!!)?.devicesDao()?.insert(devInfo)

                activity?.runOnUiThread {
                    // Type 0 selects the speaker message, and any other type the headphone
                    // message.
                    val msgId = if (it.type == 0) R.string.msg_speaker_saved else R.string.msg_headphone_saved
                    Toast.makeText(requireActivity(), msgId, Toast.LENGTH_SHORT).show()
                    (activity as? MainActivity)?.updateDevicesList()
                    close()
                }
                // The server call runs after the local insert and after the UI close has been
                // posted. It subscribes on io and observes on the main thread, and a failure is
                // only logged while the local record remains.
                AltecManagerApi.instance.addUserDevice(UserDevice(devInfo))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                { response -> Log.i(TAG, "Device info sent to server. ${response.data}") },
                                { e -> Log.e(TAG, "Could not send device info to server")}
                        )
            }

            //Update
            device?.let {
                // Fields are reread from the views on this worker thread rather than taken from
                // the save arguments, so edit mode ignores title, serial and purchaseTimestamp
                // passed in.
                it.title = requireView().findViewById<EditText>(R.id.device_name).text.toString()
                it.serial = requireView().findViewById<EditText>(R.id.device_serial).text.toString()
                with(it.personalData!!) {
                    fullName = requireView().findViewById<EditText>(R.id.full_name).text.toString()
                    email = requireView().findViewById<EditText>(R.id.email).text.toString()
                    phone = requireView().findViewById<EditText>(R.id.phone).text.toString()
                    address = requireView().findViewById<EditText>(R.id.address).text.toString()
                }
                // The timestamp is read again from the picker, as the comment above describes for
                // the other fields.
                it.purchaseTimestamp = getPurchaseTimestamp()
                // The object is updated in place, so its id stays the same as the stored row's.
                AltecManagerDatabase.getInstance(activity!!)?.devicesDao()?.updateDevice(it)
                requireActivity().runOnUiThread {
                    // Edits return with goBack instead of close, so the screen under this one is
                    // shown again.
                    goBack()
                }
            }
        }
    }

    /**
     * hide and show are called on the nullable activity, which the project's extensions accept.
     * The launcher and search bar stay hidden while the form is on screen.
     */
    override fun onResume() {
        super.onResume()
        activity.hide(R.id.devices_launcher)
        activity.hide(R.id.search_bar)
        activity?.hideKeyboard()
    }

    /**
     * Only the launcher is restored here; the search bar is not shown again by this fragment.
     */
    override fun onPause() {
        super.onPause()
        activity.show(R.id.devices_launcher)
    }

}
