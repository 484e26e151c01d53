package com.welvirel.am

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shows one year at a time between "<" and ">" arrows; the listener gets the newly shown year.
 */
class YearPagerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var years: List<String> = listOf()
    private var onContentChanged: (String) -> Unit = {}
    /**
     * Declared before init, so the views exist when init adds them in the order prev, label, next.
     */
    private val prev = arrow("<", -1)
    private val label = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 18f
    }
    private val next = arrow(">", 1)

    // The shown year, "" until updateDate gets a non-empty list.
    var current = ""
        private set

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(prev)
        // Zero width with weight 1 gives the label all the space between the arrows.
        addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(next)
        refresh()
    }

    /**
     * Sets the years in display order. The shown year is kept if still present, otherwise the
     * last (newest) one is shown; the listener is not called.
     */
    fun updateDate(years: List<String>) {
        this.years = years
        // An empty list gives "", so indexOf is -1 and refresh disables both arrows.
        if (current !in years) current = years.lastOrNull() ?: ""
        refresh()
    }

    fun setOnContentChanged(listener: (String) -> Unit) {
        onContentChanged = listener
    }

    private fun arrow(text: String, step: Int) = TextView(context).apply {
        this.text = text
        textSize = 18f
        setPadding(32, 16, 32, 16)
        setOnClickListener { move(step) }
    }

    private fun move(step: Int) {
        // For years [2019, 2020, 2021] showing 2020, step -1 gives index 0, 2019. An out-of-range
        // index leaves the view and listener untouched.
        val index = years.indexOf(current) + step
        if (index in years.indices) {
            current = years[index]
            refresh()
            onContentChanged(current)
        }
    }

    private fun refresh() {
        label.text = current
        val index = years.indexOf(current)
        prev.isEnabled = index > 0
        // The upper bound stops next on the last year; with no years the range is empty, so next
        // stays off.
        next.isEnabled = index in 0 until years.size - 1
        prev.alpha = if (prev.isEnabled) 1f else 0.4f
        next.alpha = if (next.isEnabled) 1f else 0.4f
    }
}
