/*
 * Places a SpeakersFragment in this screen's container to pick a speaker, then links the current
 * Bluetooth device to the chosen speaker's product. After linking, or on cancel, the hosting
 * activity finishes.
 */
package com.welvirel.am.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.welvirel.am.R
import com.welvirel.am.api.ProductsCache
import com.welvirel.am.dao.BleLinksDaoImpl
import kotlinx.android.synthetic.main.fragment_assign_screen.*

class AssignScreenFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_assign_screen, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Define a new Fragment to be displayed
        activity?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(R.id.fragment_container, SpeakersFragment.create {

                    val toast = Toast.makeText(requireActivity(),
                            "Device assigned",
                            Toast.LENGTH_SHORT)
                    toast.show()

                    toast.show()

                    BleLinksDaoImpl.linkDevice(BleLinksDaoImpl.currentDevice,
                            ProductsCache.speakers?.find { item -> it.model == item.model }!!)

                    // The activity is finished only after the link call returns.
                    activity?.finish()

                })?.commitAllowingStateLoss()

        cancel.setOnClickListener {
            activity?.finish()
        }
    }
}
