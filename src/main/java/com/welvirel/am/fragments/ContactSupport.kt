package com.welvirel.am.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.welvirel.am.R
import com.welvirel.am.hide
import com.welvirel.am.show

/**
 * A simple [Fragment] subclass.
 * Use the [ContactSupport.create] factory method to
 * create an instance of this fragment.
 */
class ContactSupport : Fragment() {


    /**
     * -1 means no device type; the generic support view then stays visible.
     */
    private var deviceType = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_support, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        deviceType = arguments?.getInt(ARGS_TYPE) ?: deviceType

        // Any value above -1 hides the generic support view, but only 0 and 1 show a header; other
        // values leave neither shown.
        if (deviceType > -1) {
            hide(view?.findViewById<View>(R.id.support)!!)
            when (deviceType) {
                0 -> {
                    show(view?.findViewById<View>(R.id.my_speakers_header)!!)
                }
                1 -> {
                    show(view?.findViewById<View>(R.id.my_headphones_header)!!)
                }
            }
        }
    }

    companion object {
        private const val ARGS_TYPE = "ARGS_TYPE"

        /**
         * The type is kept in arguments, so a fragment recreated by the system keeps it.
         */
        fun create(deviceType: Int = -1): ContactSupport {
            val fragment = ContactSupport()
            fragment.arguments = bundleOf(ARGS_TYPE to deviceType)
            return fragment
        }
    }

}
