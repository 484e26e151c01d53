/*
 * Walks the user through a series of highlighted views with GuideView. show() configures one
 * builder and displays the first step. showNext() reuses that builder and changes only the target,
 * indicator height and text, so it does nothing before show(). Dismissing a step, by tapping its
 * target or nextCard, calls onDismiss, where the caller can chain the next step. close() ends the
 * series and detaches both cards from the window's decor view.
 */
package com.welvirel.am

import android.app.Activity
import android.text.Spannable
import android.view.View
import android.view.ViewGroup
import com.google.android.material.card.MaterialCardView
import smartdevelop.ir.eram.showcaseviewlib.GuideView
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity
import smartdevelop.ir.eram.showcaseviewlib.config.PointerType

class AppTutorial(
    val activity: Activity,
    val targetView: View?,
    val description: Spannable,
    val indicatorHeight: Int,
    val nextCard: MaterialCardView?,
    val skipCard: MaterialCardView,
    val onDismiss: (View) -> Unit
) {
    var tutorial: GuideView? = null
    var builder: GuideView.Builder? = null
    var isDismiss = false



    fun showNext(view: View?, description: Spannable, indicatorHeight: Int) {
        tutorial =
            builder?.setTargetView(view)?.setIndicatorHeight(activity.getPixelsFromDp(indicatorHeight))
                ?.setContentSpan(description)?.build()
        tutorial?.show()
    }

    fun show() {
        nextCard?.setOnClickListener { tutorial?.dismiss() }
        skipCard.setOnClickListener { close() }
        builder = GuideView.Builder(activity)
            .setContentSpan(description)
            .setGravity(Gravity.auto)
            .setIndicatorHeight(activity.getPixelsFromDp(indicatorHeight))
            .setDismissType(DismissType.selfView)
            .setPointerType(PointerType.circle)
            .setTargetView(targetView)
            .setGuideListener { view ->
                if (isDismiss.not())
                    onDismiss(view)
            }
        tutorial = builder?.build()
        tutorial?.show()
    }


    fun close() {
        isDismiss = true
        tutorial?.dismiss()
        (activity.window.decorView as ViewGroup).removeView(skipCard)
        (activity.window.decorView as ViewGroup).removeView(nextCard)
    }


}
