/*
 * Builds the help menu for an Activity as a dialog whose entries open an about box or external
 * pages. showDialog dismisses itself before each action. The about entry builds its text from
 * resources plus the installed version, then passes it to showCustomAlertDialog. That method shows
 * a dialog with a bold centred title and a single full-width Cancel button.
 */
package com.welvirel.am

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class HelpDialog(internal var context: Activity) {

    /**
     * Shows the help menu dialog
     */
    fun showDialog() {
        val layoutInflater = LayoutInflater.from(context)
        // No parent is given because the view is handed to the dialog below, hence the lint
        // suppression.
        @SuppressLint("InflateParams") val alertLayout = layoutInflater.inflate(R.layout.fragment_help_dialog, null)

        val builder = AlertDialog.Builder(context)
        val dialog = builder.create()
        dialog.setView(alertLayout)

        alertLayout.findViewById<View>(R.id.about).setOnClickListener {
            dialog.dismiss()
            aboutClick()
        }
        alertLayout.findViewById<View>(R.id.help).setOnClickListener {
            dialog.dismiss()
            val link = context.getString(R.string.url_help)
            openWeb(context, link)
        }
        alertLayout.findViewById<View>(R.id.license).setOnClickListener {
            dialog.dismiss()
            val link = context.getString(R.string.url_license)
            openWeb(context, link)
        }
        alertLayout.findViewById<View>(R.id.close).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    fun aboutClick() {

        var detailsText = context.getString(R.string.copyright)
        var versionName: String?
        try {
            versionName = context.packageManager?.getPackageInfo(context.packageName, 0)?.versionName
            detailsText += "\n" + context.getString(R.string.version) + " " + versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }
        showCustomAlertDialog(context, context.getString(R.string.app_name), detailsText)
    }


    @SuppressLint("WrongConstant")
    fun showCustomAlertDialog(context: Context?, dialogTitle: String?, dialogMessage: String) {

        // title
        val titleView = TextView(context)
        titleView.text = dialogTitle
        titleView.gravity = Gravity.CENTER
        titleView.setTypeface(null, Typeface.BOLD)
        titleView.textSize = 16f
        // Throws if context is null, even though the parameter is nullable.
        titleView.setTextColor(context!!.resources.getColor(R.color.black))
        titleView.setPadding(20, 20, 20, 20)

        // Build the basic builder stuff
        val builder = AlertDialog.Builder(context)
                .setCustomTitle(titleView)
                .setMessage(dialogMessage)

        builder.setNegativeButton(R.string.cancel
        ) { dialog, whichButton -> dialog.dismiss() }

        val dialog = builder.create()
        dialog.show()

        // The buttons and the message view exist only after show(), so this styling must come
        // after it.
        val noButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        // The cast relies on the button bar laying out its buttons in a LinearLayout. Setting the
        // width to match the parent stretches Cancel across the dialog.
        val noButtonLayoutParams = noButton.layoutParams as LinearLayout.LayoutParams
        noButtonLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        noButton.layoutParams = noButtonLayoutParams

        val textView = dialog.findViewById<TextView>(android.R.id.message)!!
        textView.gravity = Gravity.CENTER
        textView.textSize = 16F
    }


}
