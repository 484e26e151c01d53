/*
 * Shows products in a RecyclerView, one row per product with a Picasso-loaded picture, device name
 * and model, and passes a tapped product to onItemClick. updateData replaces both the shown list
 * and a private copy of the full data. filter rebuilds the shown list from that copy and then
 * reports emptiness through onEmptyList. Products given only through the constructor are not in
 * the copy, so filtering before updateData empties the list.
 */
package com.welvirel.am.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welvirel.am.R
import com.welvirel.am.api.Product
import com.squareup.picasso.Picasso
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_rt.view.*

class RTListAdapter(
    var context: Context?,
    var items: MutableList<Product> = mutableListOf(),
    var onItemClick: (Product) -> Unit,
    var onEmptyList: (Boolean) -> Unit
) : RecyclerView.Adapter<RTListAdapter.ViewHolder>(), Searchable {

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(item: Product) {
            with(containerView) {
                // An empty url skips Picasso entirely and sets the placeholder resource directly.
                if (item.picture.url.isNotEmpty())
                    Picasso.get().load(item.picture.url).apply {
                        placeholder(R.drawable.placeholder_speaker)
                        // The image is scaled down to fit inside a 300 by 200 box, keeping its
                        // aspect ratio.
                        resize(300,200)
                        centerInside()
                    }.into(icon)
                else
                    icon.setImageResource(R.drawable.placeholder_speaker)

                title.text = item.deviceName
                model.text = item.model

                setOnClickListener {
                    // The position is read when the tap happens, not when the row was bound, so
                    // the click maps to the current item; it is NO_POSITION while the row is being
                    // removed or rebound.
                    if (this@ViewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                        onItemClick(items[this@ViewHolder.adapterPosition])
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_rt,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    // Full data from the last updateData; filter reads only this list.
    private val unfiltered = mutableListOf<Product>()

    fun updateData(collection: List<Product>) {
        items.clear()
        items.addAll(collection)

        unfiltered.clear()
        unfiltered.addAll(collection)

        notifyDataSetChanged()
    }

    override fun filter(text: String) {
        items.clear()

        // Only names and models are lowercased, so the query must already be lowercase to match;
        // empty text keeps every product.
        val filteredList = unfiltered.filter { it.deviceName.toLowerCase().contains(text) || it.model.toLowerCase().contains(text) }

        items.addAll(filteredList)
        notifyDataSetChanged()
        // Passes true when no product matched, after the list has been redrawn.
        onEmptyList(items.isEmpty())
    }
}
