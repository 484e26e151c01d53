/*
 * Shows tips in a RecyclerView, one row per tip, with device name, model, an optional
 * product-group header, an answer that expands and collapses, and images loaded with Picasso.
 * updateData replaces both the shown list and the unfiltered copy. filter rebuilds the shown list
 * from that copy and reports emptiness through onEmptyList. Expanded state is stored per model
 * string in state, so it survives rebinding and filtering. drawables caches round text icons keyed
 * by their text.
 */
package com.welvirel.am.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.amulyakhare.textdrawable.TextDrawable
import com.welvirel.am.R
import com.welvirel.am.api.Tip
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_tips.view.*

class TipsAdapter(
    var context: Context,
    var items: MutableList<Tip> = mutableListOf(),
    var onEmptyList: (Boolean) -> Unit
) :
    RecyclerView.Adapter<TipsAdapter.ViewHolder>(), Searchable {

    // Holds the full list from the last updateData; filter reads only from it, so filtering before
    // any updateData leaves the list empty.
    private var unfiltered: MutableList<Tip> = mutableListOf()

    val drawables = mutableMapOf<String, Drawable>()
    // Maps a model string to whether its answer is expanded; a missing key counts as collapsed,
    // and tips sharing a model share one flag.
    val state = mutableMapOf<String, Boolean>()

    override fun filter(text: String) {

        items.clear()
        if (text.isEmpty()) {
            items.addAll(unfiltered)
        } else {
            items.addAll(
                unfiltered.filter {
                    // A tip matches when its model, device name or first answer contains the text;
                    // every tip must have modelInfo and at least one answer, or this throws.
                    it.modelInfo!!.model.toLowerCase().contains(text) ||
                            it.modelInfo!!.deviceName.toLowerCase().contains(text) ||
                            it.answers[0].toLowerCase().contains(text)
                }
            )
        }

        this@TipsAdapter.notifyDataSetChanged()
        // Called only when there was data to filter, so an adapter that has never received data
        // does not report an empty search result.
        if (!unfiltered.isEmpty()) {
            onEmptyList(items.isEmpty())
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context)
            .inflate(com.welvirel.am.R.layout.item_tips, viewGroup, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(items[position])
    }

    fun updateData(tips: List<Tip>) {
        items.clear()
        items.addAll(tips)
        unfiltered.clear()
        unfiltered.addAll(items)
        if (items.isNotEmpty()) {
            // The first tip's model starts expanded each time data is loaded.
            state[items[0].modelInfo!!.model] = true
        }
        notifyDataSetChanged()
    }

    fun getColoredIcon(text: String, colorRes: Int): Drawable {

        // The cache key is the text alone, so a later call with the same text but another colorRes
        // returns the first drawable.
        if (!drawables.containsKey(text)) {
            drawables[text] =
                TextDrawable.builder()
                    .buildRound(text, context.resources.getColor(colorRes))

        }
        return drawables[text]!!
    }

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        fun bind(item: Tip) = with(itemView) {

            // The header appears only on the first row of a run of equal productGroup values; for
            // groups X, X, Y, rows 0 and 2 qualify.
            if (adapterPosition == 0 || items[adapterPosition - 1].modelInfo?.productGroup != item.modelInfo?.productGroup) {
                // Groups whose label contains "Regular" never get a header.
                if (item.modelInfo!!.productGroupUF?.contains("Regular") != true) {
                    group_header.visibility = View.VISIBLE
                    group_header.text = item.modelInfo?.productGroupUF
                } else {
                    group_header.visibility = View.GONE
                }
            } else {
                group_header.visibility = View.GONE
            }

            answer.text = item.answers[0]

            // Restores the saved state because a recycled view may still show the previous tip's
            // visibility.
            if (state.containsKey(item.modelInfo!!.model)) {
                if (state[item.modelInfo!!.model]!!) {
                    answer_block.visibility = View.VISIBLE
                } else {
                    answer_block.visibility = View.GONE
                }
            } else {
                answer_block.visibility = View.GONE
            }

            // The toggle is recorded in state so the row keeps its expansion after scrolling or
            // filtering.
            setOnClickListener {
                if (answer_block.visibility == View.GONE) {
                    answer_block.visibility = View.VISIBLE
                    state[item.modelInfo!!.model] = true
                } else {
                    answer_block.visibility = View.GONE
                    state[item.modelInfo!!.model] = false
                }
            }

            // The tip image is hidden only when there is no picture or its url is empty.
            if (item.picture != null && item.picture!!.url?.isEmpty() != true) {
                tips_image.visibility = View.VISIBLE
                val callback: Callback = object : Callback {
                    override fun onSuccess() {
                        tips_image.visibility = View.VISIBLE
                    }

                    // On load failure the view is left as it is.
                    override fun onError(e: Exception?) {
                    }

                }
                Picasso.get().load(item.picture!!.url!!).fit().centerInside().into(tips_image, callback)
            } else {
                tips_image.visibility = View.GONE
            }

            // The placeholder shows while loading and whenever the model has no picture url.
            if (item.modelInfo!!.picture.url.isNotEmpty()) {
                Picasso.get().load(item.modelInfo!!.picture.url)
                    .placeholder(R.drawable.placeholder_speaker)
                    .resize(300, 200)
                    .centerInside()
                    .into(icon)
            } else {
                icon.setImageResource(R.drawable.placeholder_speaker)
            }

            title.text = item.modelInfo!!.deviceName

            model.text = item.modelInfo!!.model
        }
    }
}
