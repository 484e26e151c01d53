/*
 * Full-screen dialog that pages through a list of strings handed to ViewPagerAdapter, with a done
 * button and left and right arrows. The list travels in the fragment arguments set by create.
 * onActivityCreated wires the pager and the buttons. Each page change re-runs invalidateArrows,
 * which dims whichever arrow cannot move further.
 */
package com.welvirel.am.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.welvirel.am.R
import com.welvirel.am.adapters.ViewPagerAdapter
import kotlinx.android.synthetic.main.fragment_imageset_preview.view.*

class ImageSetPreviewFragment : DialogFragment() {
    // Set through create's arguments, so a recreated dialog has it too.
    private lateinit var list : List<String>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Runs before the dialog gets its content, which requestFeature requires.
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_imageset_preview, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both !! throw if the fragment was not built through create.
        list = arguments!!.getStringArrayList(ARGS_LIST)!!
        view!!.view_pager.adapter = ViewPagerAdapter(requireActivity(), list)
        // Only page selection matters, and it fires for swipes as well as arrow clicks.
        view!!.view_pager.setOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                invalidateArrows(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}

        })
        view!!.done.setOnClickListener {
            dismiss()
        }
        view!!.findViewById<View>(R.id.left).setOnClickListener {
            // arrowScroll moves one page in the given direction.
            view!!.view_pager.arrowScroll(ViewPager.FOCUS_LEFT)
        }
        view!!.findViewById<View>(R.id.right).setOnClickListener {
            view!!.view_pager.arrowScroll(ViewPager.FOCUS_RIGHT)
        }
        // The pager starts on page 0, so the arrows are set for it; with a single item both are
        // disabled.
        invalidateArrows(0)
    }

    fun invalidateArrows(position: Int) {
        enable(view!!.findViewById(R.id.left), position > 0)
        // Example with 3 items: at position 2, 2 < 2 is false, so right is disabled; at position
        // 0, left is disabled.
        enable(view!!.findViewById(R.id.right), position < list.size - 1)
    }

    fun enable(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.isClickable = enabled
        // Disabled arrows stay visible at 40% opacity.
        view.alpha = if (enabled) 1f else 0.4f
    }

    companion object {
        private const val ARGS_LIST = "ARGS_LIST"

        fun create(list: List<String>) : ImageSetPreviewFragment {
            val fragment = ImageSetPreviewFragment()
            // Copied into an ArrayList because putStringArrayList takes that type.
            fragment.arguments = Bundle().apply { putStringArrayList(ARGS_LIST, ArrayList(list)) }
            return fragment
        }
    }
}
