// Stand-in for the GuideView (showcaseviewlib) library's overlay, written from this app's calls; not the library's code.
package smartdevelop.ir.eram.showcaseviewlib

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity
import smartdevelop.ir.eram.showcaseviewlib.config.PointerType
import kotlin.math.max
import kotlin.math.min

/** Told when a guide is dismissed; gets the target view (the guide itself if it had none). */
fun interface GuideListener {
    fun onDismiss(view: View)
}

/**
 * Dims the activity, leaves the target's rectangle clear and shows the content text in a box
 * joined to the target by an indicator line of [indicatorHeight] pixels.
 */
class GuideView private constructor(
    private val activity: Activity,
    private val target: View?,
    content: Spannable?,
    private val gravity: Gravity,
    dismissType: DismissType,
    private val pointerType: PointerType,
    private val indicatorHeight: Int,
    private val listener: GuideListener?
) : FrameLayout(activity) {
    private val density = resources.displayMetrics.density
    private val targetRect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val message = TextView(activity).apply {
        text = content
        setTextColor(Color.BLACK)
        val pad = (12 * density).toInt()
        setPadding(pad, pad, pad, pad)
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 8 * density
        }
    }

    init {
        setWillNotDraw(false)
        // Takes every tap that reaches it, so the screen beneath can't be used meanwhile.
        isClickable = true
        val margin = (16 * density).toInt()
        addView(message, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(margin, 0, margin, 0)
        })
        when (dismissType) {
            // Only a tap on the text box can dismiss the guide in this stub. The library's
            // DismissType also offers other choices, such as a tap outside or anywhere, which this
            // stub has no values for.
            DismissType.selfView -> message.setOnClickListener { dismiss() }
        }
    }

    /** Adds the guide over the activity's decor view. */
    fun show() {
        if (parent == null) {
            (activity.window.decorView as ViewGroup).addView(
                this, ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            )
        }
    }

    /** Removes a shown guide and tells the listener; does nothing if it isn't shown. */
    fun dismiss() {
        val container = parent as? ViewGroup ?: return
        container.removeView(this)
        listener?.onDismiss(target ?: this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val here = IntArray(2).also { getLocationInWindow(it) }
        if (target != null) {
            val at = IntArray(2).also { target.getLocationInWindow(it) }
            val x = (at[0] - here[0]).toFloat()
            val y = (at[1] - here[1]).toFloat()
            targetRect.set(x, y, x + target.width, y + target.height)
        }
        val w = message.measuredWidth
        val h = message.measuredHeight
        val centreX = if (target == null) width / 2f else targetRect.centerX()
        val boxLeft = max(0, min((centreX - w / 2f).toInt(), width - w))
        val boxTop = when {
            target == null -> (height - h) / 2
            else -> when (gravity) {
                // Only auto placement exists in this stub, while the library's Gravity also has a
                // center value.
                Gravity.auto ->
                    if (targetRect.centerY() < height / 2f) targetRect.bottom.toInt() + indicatorHeight
                    else targetRect.top.toInt() - indicatorHeight - h
            }
        }.coerceIn(0, max(0, height - h))
        message.layout(boxLeft, boxTop, boxLeft + w, boxTop + h)
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = 0xB3000000.toInt()
        val shade = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            if (target != null) addRect(targetRect, Path.Direction.CW)
        }
        canvas.drawPath(shade, paint)
        if (target == null) return
        val below = message.top >= targetRect.bottom
        val x = targetRect.centerX()
        val fromY = if (below) targetRect.bottom else targetRect.top
        val toY = (if (below) message.top else message.bottom).toFloat()
        paint.color = Color.WHITE
        paint.strokeWidth = 2 * density
        canvas.drawLine(x, fromY, x, toY, paint)
        // Only a circle pointer is drawn in this stub, whereas the library also offers an arrow or
        // no pointer at all.
        when (pointerType) {
            PointerType.circle -> canvas.drawCircle(x, fromY, 4 * density, paint)
        }
    }

    class Builder(private val activity: Activity) {
        private var target: View? = null
        private var content: Spannable? = null
        private var gravity = Gravity.auto
        private var dismissType = DismissType.selfView
        private var pointerType = PointerType.circle
        private var indicatorHeight = 0
        private var listener: GuideListener? = null

        fun setTargetView(view: View?) = apply { target = view }
        fun setContentSpan(span: Spannable?) = apply { content = span }
        fun setGravity(gravity: Gravity) = apply { this.gravity = gravity }
        fun setDismissType(type: DismissType) = apply { dismissType = type }
        fun setPointerType(type: PointerType) = apply { pointerType = type }

        /** Length in pixels of the line between the target and the text box. */
        fun setIndicatorHeight(height: Int) = apply { indicatorHeight = height }
        fun setGuideListener(listener: GuideListener?) = apply { this.listener = listener }

        fun build() = GuideView(
            activity, target, content, gravity, dismissType, pointerType, indicatorHeight, listener
        )
    }
}
