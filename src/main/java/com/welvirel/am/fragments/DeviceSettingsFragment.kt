/*
 * Shows one saved device's title, device name and model, taken from the Device that create puts
 * into the fragment arguments. The view is inflated in onCreateView, and onActivityCreated then
 * reads the argument and wires up the view, so the device field only exists after that step. The
 * edit row opens AddDeviceDetailsFragment for the same device through MainActivity. The info icon
 * opens SerialNumberDialogFragment with the device type. The type also decides which of two
 * section headers stays visible.
 */
package com.welvirel.am.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.data.Device
import com.welvirel.am.hide

class DeviceSettingsFragment : Fragment() {
    /**
     * Assigned in onActivityCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var device: Device

    companion object {
        private const val ARGS_DEVICE = "ARGS_DEVICE"

        /**
         * The device is kept in arguments, so a fragment recreated by the system still has it.
         */
        fun create(device: Device): DeviceSettingsFragment {
            val fragment = DeviceSettingsFragment()
            fragment.arguments = bundleOf(ARGS_DEVICE to device)
            return fragment
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Works only when the fragment was built through create; without arguments the !! throws,
        // and the cast fails if the stored value is not a Device.
        device = arguments!!.get(ARGS_DEVICE) as Device
        requireView().findViewById<LinearLayout>(R.id.edit).setOnClickListener {
            (activity as MainActivity).navigateTo(
                AddDeviceDetailsFragment.create(
                    device
                )
            )
        }
        requireView().findViewById<TextView>(R.id.title).text = device.title
        requireView().findViewById<TextView>(R.id.model_name).text = device.deviceName
        requireView().findViewById<TextView>(R.id.model).text = device.model
        requireView().findViewById<ImageView>(R.id.ic_info).setOnClickListener {
            // The dialog is created with device.type and shown with an empty tag.
            SerialNumberDialogFragment.create(device.type).show(fragmentManager!!, "")
        }
        // Type 1 hides the speakers header and any other value hides the headphones header, so
        // exactly one of the two stays.
        if (device.type == 1) {
            hide(requireView().findViewById(R.id.my_speakers_header))
        } else {
            hide(requireView().findViewById(R.id.my_headphones_header))
        }
    }
}
