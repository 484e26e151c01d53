/*
 * Asks for an email address, checks it when Subscribe is pressed and posts it through
 * AltecManagerApi. The Subscribe listener is replaced once the dialog shows, so a bad address
 * leaves the dialog up with an error on the field. A valid address starts the request on the io
 * scheduler and closes the dialog at once. The user is marked subscribed only when the server
 * answers. However the dialog closes, onDismiss stores the prompt time.
 */
package com.welvirel.am.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.util.Patterns
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.Subscription
import com.welvirel.am.dao.SharedPreferencesDal
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Newsletter prompt. Every close records the prompt time, so it comes back only after the
 * promotion interval; a successful subscription stops it for good.
 */
class SubscriptionDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val email = EditText(requireContext()).apply {
            setHint(R.string.dlg_subscription_email)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dlg_subscription_title)
            .setMessage(R.string.dlg_subscription_message)
            .setView(email)
            .setPositiveButton(R.string.dlg_subscribe, null)
            .setNegativeButton(R.string.dlg_not_now, null)
            .create().apply {
                // Set after show so an invalid address keeps the dialog open.
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { subscribe(email) }
                }
            }
    }

    @SuppressLint("CheckResult")
    private fun subscribe(email: EditText) {
        // Trimmed so leading or trailing spaces don't fail the email pattern.
        val address = email.text.toString().trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.error = getString(R.string.dlg_subscription_invalid_email)
            return
        }
        // The application context outlives this dialog, which is dismissed before the reply.
        val dal = SharedPreferencesDal(requireContext().applicationContext)
        // A failed request is only logged, so the user stays unsubscribed and the prompt can
        // return after the interval.
        AltecManagerApi.instance.addSubscription(Subscription(address))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { dal.userDidSubscribe() },
                { e -> Log.e(MainActivity.TAG, "Could not subscribe $e") }
            )
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // context is null once the fragment is detached, and then no time is stored.
        context?.let { SharedPreferencesDal(it).lastPromotionTime(System.currentTimeMillis()) }
    }
}
