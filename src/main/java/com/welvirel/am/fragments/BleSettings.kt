package com.welvirel.am.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welvirel.am.R
import com.welvirel.am.dao.BleLinksDaoImpl
import com.welvirel.am.hide
import org.jetbrains.anko.alert

/**
 * A simple [Fragment] subclass that shows the settings of the linked BLE device
 * and lets the user unlink it.
 */
class BleSettings : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ble_settings, container, false)
    }

    /**
     * Wiring happens here because the view must already exist; the `!!` throws if the layout lacks
     * R.id.unlink_device.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val unlinkDevice = view?.findViewById<TextView>(R.id.unlink_device)
        unlinkDevice!!.setOnClickListener {
            requireActivity().alert(R.string.unlink_device_m, R.string.unlink_device) {
                negativeButton(android.R.string.cancel) {
                    it.dismiss()
                }
                positiveButton(R.string.unlink_device) {
                    it.dismiss()
                    // The link is removed before popping the back stack, so the previous screen
                    // sees the unlinked state; the controls panel offers the assign prompt again.
                    BleLinksDaoImpl.unlinkCurrent()
                    (activity?.supportFragmentManager?.findFragmentById(R.id.container) as? BleControlsFragment)?.invalidateLinking()
                    fragmentManager?.popBackStack()
                }
            }.show()
        }

        // Controls are placed through the activity's fragment manager, and state loss is allowed
        // so the commit does not throw if state was already saved.
        val bleControlsFragment = BleControlsFragment.create(true)
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.controls_container, bleControlsFragment)?.commitAllowingStateLoss()
    }
    override fun onResume() {
        super.onResume()

        // These activity toolbar items do not apply on this screen, so they are hidden on every
        // resume.
        activity.hide(
            R.id.edit,
            R.id.select,
            R.id.search_bar
        )
    }
}
