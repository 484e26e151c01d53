/*
 * Shows a full-screen color picker dialog and reports each color the user picks as a hex code
 * through the fragment result API under COLOR_PICKER_RESULT. The dialog closes from either the
 * close icon or the main layout, and it sends no result for the picker's first callback.
 */
package com.welvirel.am.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.welvirel.am.Constants
import com.welvirel.am.R
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import kotlinx.android.synthetic.main.fragment_color_picker_dialog.*

class ColorPickerDialogFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_color_picker_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        img_close_color_picker.setOnClickListener {
            dialog?.dismiss()
        }

        lyt_color_picker_main.setOnClickListener {
            dialog?.dismiss()
        }

        // The first color callback comes from the picker's initial setup, not from the user
        var isFirstColorInvoked = false
        // The flag lives in this closure, so each new view starts by skipping one callback.
        colorPickerView.colorListener = ColorEnvelopeListener { envelope, _ ->
            if (isFirstColorInvoked.not()) {
                isFirstColorInvoked = true
            } else {
                // The hex code may be null when the envelope is null, and a listener for this key
                // receives every later change, not just the final one.
                setFragmentResult(Constants.COLOR_PICKER_RESULT, bundleOf(Constants.COLOR_PICKER_ARG to envelope?.hexCode))
            }
        }
    }

    // This style makes the dialog fill the screen.
    override fun getTheme(): Int = R.style.FullScreenDialog
}
