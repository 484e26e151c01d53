/*
 * Shows a searchable list of products to pick from, with a header above the first row of each
 * product group. updateData loads both the displayed items and a private full copy, and filter
 * always rebuilds items from that copy before reporting through onEmptyList whether any rows
 * remain. Each ViewHolder reads the shared items list to compare a row with the one before it, and
 * on click passes the product at its current position to onItemClick.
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
import com.welvirel.am.api.Product
import com.squareup.picasso.Picasso

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_product_choose.view.*

class ProductChooseAdapter(
    var context: Context?,
    var items: MutableList<Product> = mutableListOf(),
    var onItemClick: AdapterFunction<Product>,
    var onEmptyList: AdapterOnEmptyFunction
) : RecyclerView.Adapter<ProductChooseAdapter.ViewHolder>(), Searchable {

    // Full data set saved by updateData, which filter draws from, so calling filter before any
    // updateData leaves the list empty.
    private val unfiltered = mutableListOf<Product>()
    // Cache of round text icons keyed by their text, filled only through getColoredIcon.
    val drawables = mutableMapOf<String, Drawable>()
    var typeIcon: String = "Q"

    // Keeps products whose lowercased device name or model contains the text, and an empty text
    // brings back the full list; e.g. a text that matches nothing refreshes the view and then
    // calls onEmptyList(true).
    override fun filter(text: String) {
        items.clear()

        if (text.isEmpty()) {
            items.addAll(unfiltered)
        } else {
            items.addAll(unfiltered.filter {
                it.deviceName.toLowerCase().contains(text) ||
                        it.model.toLowerCase().contains(text)
            })
        }
        notifyDataSetChanged()
        onEmptyList(items.isEmpty())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_product_choose, parent, false)
        )

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(item: Product) {
            val adapter = this@ProductChooseAdapter
            // Uses the holder's own adapter position rather than the bound index to find the
            // previous item in items for the group comparison.
            val position = adapterPosition

            // Header is shown only on the first row of a group that is not a "Regular" one
            if (position == 0 || adapter.items[position - 1].productGroup != item.productGroup) {
                // A null group name yields null here, which is not true, so it also gets a visible
                // header.
                if (item.productGroupUF?.contains("Regular") != true) {
                    containerView.group_header.visibility = View.VISIBLE
                    containerView.group_header.text = item.productGroupUF
                } else {
                    containerView.group_header.visibility = View.GONE
                }
            } else {
                containerView.group_header.visibility = View.GONE
            }
            // With an empty URL the placeholder is set directly, without a Picasso load.
            if (item.picture.url.isNotEmpty())
                Picasso.get()
                    .load(item.picture.url)
                    .placeholder(R.drawable.placeholder_speaker)
                    .resize(300, 200)
                    .centerInside()
                    .into(containerView.icon)
            else
                containerView.icon.setImageResource(R.drawable.placeholder_speaker)

            containerView.title.text = item.deviceName
            containerView.model.text = item.model


            containerView.type_icon.text = adapter.typeIcon

            // The position is read when the tap happens, so the click passes the item now at this
            // row, and taps while the holder has no position are ignored.
            containerView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    onItemClick(adapter.items[adapterPosition])
            }
        }
    }

    // Replaces both the displayed list and the unfiltered copy, so any active filter is dropped.
    fun updateData(collection: List<Product>) {
        items.clear()
        items.addAll(collection)
        unfiltered.clear()
        unfiltered.addAll(items)
        notifyDataSetChanged()
    }

    // Builds the drawable only the first time a text is requested and then returns the cached one
    // for that text.
    fun getColoredIcon(text: String, colorRes: Int): Drawable {
        if (!drawables.containsKey(text) && context != null)
            drawables[text] = TextDrawable.builder().buildRound(text, context!!.resources.getColor(colorRes))
        return drawables[text]!!
    }
}
