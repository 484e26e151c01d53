/*
 * Builds a one-button alert whose message depends on the int that create stores in the fragment's
 * arguments. The arguments bundle is restored when the system recreates the fragment.
 */
package com.welvirel.am.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.welvirel.am.R

/**
 * Tells where the serial number is printed: type 0 for a speaker, 1 for headphones.
 */
class SerialNumberDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dlg_serial_number_title)
            .setMessage(
                if (requireArguments().getInt(TYPE) == 1) R.string.dlg_serial_number_headphones
                else R.string.dlg_serial_number_speaker
            )
            .setPositiveButton(R.string.ok, null)
            .create()

    companion object {
        private const val TYPE = "TYPE"

        fun create(type: Int) = SerialNumberDialogFragment().apply { arguments = bundleOf(TYPE to type) }
    }
}
