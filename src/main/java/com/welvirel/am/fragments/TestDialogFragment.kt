/*
 * Shows a full-screen dialog of test actions: cancel, toggle preview mode, and reset the tutorial
 * flags, each of which closes the dialog when done. Toggling preview mode flips the flag in
 * AltecManagerApi, recolors the host's preview button to match, and refetches products into
 * ProductsCache. That fetch can finish after the dialog has already closed.
 */
package com.welvirel.am.fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.ProductsCache
import com.welvirel.am.dao.SharedPreferencesDal
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TestDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_test_dialog, container, false)
    }
    /**
     * Uses the FullScreenDialog style as this dialog's theme.
     */
    override fun getTheme() = R.style.FullScreenDialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are looked up here because the inflated layout first exists in onViewCreated.
        val txtCancel = requireView().findViewById<TextView>(R.id.txt_cancel)
        txtCancel.setOnClickListener {
            dialog?.dismiss()
        }

        val txtSwitch = requireView().findViewById<TextView>(R.id.txt_switch_preview)
        txtSwitch.setOnClickListener {
            switchPreviewMode()
            dialog?.dismiss()
        }

        // Clears the connect, controls and device tutorial flags so that each tutorial counts as
        // not yet shown.
        val txtReset = requireView().findViewById<TextView>(R.id.txy_reset_tut)
        txtReset.setOnClickListener {
            val dal = SharedPreferencesDal(requireContext())
            dal.setConnectTutorialShowed(false)
            dal.setControlsTutorialShowed(false)
            dal.setDeviceTutorialShowed(false)
            Toast.makeText(requireActivity(), "Tutorial reset", Toast.LENGTH_SHORT)
                .show()
            dialog?.dismiss()

        }
    }

    private fun switchPreviewMode() {
        Log.d(MainActivity.TAG, "Switching preview mode")

        // The toggle comes first, so previewMode below already holds the new value.
        AltecManagerApi.switchPreviewMode()

        Toast.makeText(requireActivity(), "switching preview mode", Toast.LENGTH_SHORT).show()
        val btn_preview = requireActivity().findViewById<ImageView>(R.id.preview_mode)
        // SRC_IN keeps the icon's shape and alpha but replaces its color, using the preview color
        // when preview mode is on and black when it is off.
        btn_preview.setColorFilter(
            if (AltecManagerApi.previewMode) ContextCompat.getColor(
                requireActivity(),
                R.color.preview_mode
            ) else ContextCompat.getColor(requireActivity(), R.color.black),
            PorterDuff.Mode.SRC_IN
        )

        // Products are reloaded after the switch, on an IO thread with results on the main thread.
        // Because of the safe calls, a response without data stores null in ProductsCache, and
        // errors are only logged.
        AltecManagerApi.instance.products
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                ProductsCache.products = it?.data?.collection
            }, {
                Log.e("FirmwareUpdatesList", it?.message ?: "")
            }, {
            })
    }
}
