/*
 * Shows nine colour swatches and, when one is tapped, passes a command string to the onClick
 * callback. onCreateViewHolder inflates each item, and onBindViewHolder sets the swatch image and
 * attaches a click listener that plays a bounce animation before calling onClick. The position
 * alone decides both the image and the command, so getItemCount, the image branch and the command
 * branch must stay aligned on positions 0 to 8. A single Animation is loaded on the first bind and
 * shared by every item.
 */
package com.welvirel.am.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.welvirel.am.R

class LightsAdapter(val onClick: (String) -> Unit): RecyclerView.Adapter<LightsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LightsViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.light_item, parent, false)
        return LightsViewHolder(v)
    }

    /**
     * Stays null until the first bind, because loading it needs a Context and one is only
     * available from a bound view.
     */
    private var anim: Animation? = null

    /**
     * Fixed at nine to match positions 0 through 8 in onBindViewHolder; any higher position would
     * get no image and the else command.
     */
    override fun getItemCount() = 9

    override fun onBindViewHolder(holder: LightsViewHolder, position: Int) {

        with(holder.itemView) {
            // Loaded once and reused by every item.
            if (anim == null) anim = AnimationUtils.loadAnimation(context, R.anim.btn_bounce)
            when (position) {
                // Position 0 shows a drawable, while positions 1 to 8 show plain colour resources.
                0 -> findViewById<ImageView>(R.id.img_light_item).setImageResource(R.drawable.ble_colors)
                1 -> findViewById<ImageView>(R.id.img_light_item).setImageResource(R.color.white)
                2 -> findViewById<ImageView>(R.id.img_light_item).setImageResource(R.color.yellow)
                3 -> findViewById<ImageView>(R.id.img_light_item).setImageResource(R.color.red)
                4 -> findViewById<ImageView>(R.id.img_light_item).setImageResource(R.color.blue)
                5 -> findViewById<ImageView>(R.id.img_light_item).setImageResource(R.color.green)
                6 -> findViewById<ImageView>(R.id.img_light_item).setImageResource(R.color.weatherBlue)
                7 -> findViewById<ImageView>(R.id.img_light_item).setImageResource(R.color.purple)
                8 -> findViewById<ImageView>(R.id.img_light_item).setImageResource(R.color.brown)
            }
            // The lambda captures the position from bind time, so the command sent is the one for
            // the position the view was last bound to.
            setOnClickListener {
                startAnimation(anim)
                // colour command for the tapped swatch; the first item sends an empty command
                onClick(
                    when (position) {
                        // Each string here pairs with the colour set for the same position above,
                        // so position 3 shows red and sends the position 3 string.
                        1 -> {
                            "5801FFFFFF00FE88"
                        }
                        2 -> {
                            "5801FFFF0000FF88"
                        }
                        3 -> {
                            "5801FF0000000088"
                        }
                        4 -> {
                            "58010000FF000088"
                        }
                        5 -> {
                            "580100FF00000088"
                        }
                        6 -> {
                            "580100FFFF00FF88"
                        }
                        7 -> {
                            "5801FF00FF00FF88"
                        }
                        8 -> {
                            "5801FF7F00007F88"
                        }
                        else -> {
                            ""
                        }
                    }
                )
            }
        }
    }
}
