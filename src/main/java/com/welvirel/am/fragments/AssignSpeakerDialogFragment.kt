/*
 * Shows an alert with Assign and Cancel. Assign starts AssignScreenActivity from the fragment's
 * context, and Cancel only closes the dialog. The companion's show adds a fresh instance under a
 * fixed tag.
 */
package com.welvirel.am.fragments

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.welvirel.am.AssignScreenActivity
import com.welvirel.am.R

/**
 * Asks to assign the connected BLE speaker to a catalog speaker; Assign opens the assign screen.
 */
class AssignSpeakerDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dlg_assign_speaker_title)
            .setMessage(R.string.dlg_assign_speaker_message)
            .setPositiveButton(R.string.dlg_assign) { _, _ ->
                startActivity(Intent(requireContext(), AssignScreenActivity::class.java))
            }
            .setNegativeButton(R.string.cancel, null)
            .create()

    companion object {
        fun show(fragmentManager: FragmentManager) {
            // The tag is the class's simple name, so other code can find the open dialog with
            // findFragmentByTag under that string.
            AssignSpeakerDialogFragment().show(fragmentManager, "AssignSpeakerDialogFragment")
        }
    }
}
