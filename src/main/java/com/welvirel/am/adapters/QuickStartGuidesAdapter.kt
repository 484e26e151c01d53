/*
 * Shows products in a RecyclerView, each row with name, model and image, and reports taps on the
 * row or its download icon through onItemClick. updateData sets both the shown list and an
 * unfiltered copy. filter rebuilds the shown list from that copy and tells onEmptyList whether
 * anything is left. A group header appears only where a row's group differs from the row above, so
 * items of one group must be adjacent for their header to appear once.
 */
package com.welvirel.am.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvirel.am.R
import com.welvirel.am.api.Product
import com.squareup.picasso.Picasso
import kotlinx.android.extensions.LayoutContainer

class QuickStartGuidesAdapter(
    var items: MutableList<Product>, var onItemClick: (Product) -> Unit,
    var onEmptyList: (empty: Boolean) -> Unit) : RecyclerView.Adapter<QuickStartGuidesAdapter.ViewHolder>(), Searchable {

    /**
     * Last list given to updateData; filter always reads from this copy, never from items.
     */
    private val unfiltered = mutableListOf<Product>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        containerView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_qsg, parent, false))

    fun updateData(collection: List<Product>) {
        items.clear()
        items.addAll(collection)
        unfiltered.clear()
        unfiltered.addAll(collection)
        notifyDataSetChanged()
    }

    /**
     * Keeps a product when its lowercased deviceName or model contains text; for example, a device
     * named "Speaker" matches "speak". Empty text restores the full list.
     */
    override fun filter(text: String) {
        items.clear()
        if (text.isEmpty()) {
            items.addAll(unfiltered)
        } else {
            items.addAll(
                unfiltered.filter { it.deviceName.toLowerCase().contains(text) || it.model.toLowerCase().contains(text) })
        }
        notifyDataSetChanged()
        onEmptyList(items.isEmpty())
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }


    inner class ViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(item: Product) {
            with(containerView) {
                // Shows the header on the first row and wherever productGroup changes from the
                // previous shown item, unless productGroupUF contains "Regular". Every other case
                // hides it, so recycled rows never keep a stale header.
                if (adapterPosition == 0 || items[adapterPosition - 1].productGroup != item.productGroup) {
                    if (item.productGroupUF?.contains("Regular") != true) {
                        findViewById<TextView>(R.id.group_header).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.group_header).text = item.productGroupUF
                    } else findViewById<TextView>(R.id.group_header).visibility = View.GONE
                } else findViewById<TextView>(R.id.group_header).visibility = View.GONE

                findViewById<TextView>(R.id.title).text = item.deviceName
                findViewById<TextView>(R.id.model).text = item.model
                // Loads the picture into a box of at most 300 by 200, showing the placeholder
                // while it loads.
                if (!item.picture?.url.isNullOrEmpty()) {
                    Picasso.get()
                        .load(item.picture.url)
                        .placeholder(R.drawable.placeholder_speaker)
                        .resize(300, 200)
                        .centerInside()
                        .into(findViewById<ImageView>(R.id.icon))
                } else {
                    // A recycled row must not keep the previous product's image.
                    Picasso.get().cancelRequest(findViewById<ImageView>(R.id.icon))
                    findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.placeholder_speaker)
                }
                // Looks the item up when the tap happens instead of capturing item, so a row moved
                // by filtering reports what it now shows. A row with NO_POSITION ignores the tap.
                val onclick: () -> Unit = {
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        onItemClick(items[adapterPosition])
                    }
                }
                findViewById<ImageView>(R.id.ic_download).setOnClickListener { onclick() }
                setOnClickListener { onclick() }
            }
        }
    }
}
