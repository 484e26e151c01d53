/*
 * Shows deals as rows with a title and a rounded icon, and narrows them by a search string.
 * updateData fills both the visible items and an unfiltered backup; filter rebuilds items from
 * that backup and tells onEmptyList whether any row is left. A row tap passes the deal at the
 * holder's current position to onItemClick.
 */
package com.welvirel.am.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welvirel.am.R
import com.welvirel.am.api.Deals
import com.squareup.picasso.Picasso

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_deals.view.*

class DealsAdapter(
    var items: MutableList<Deals> = mutableListOf(),
    var onItemClick: (Deals) -> Unit,
    var onEmptyList: (Boolean) -> Unit
) : RecyclerView.Adapter<DealsAdapter.ViewHolder>(), Searchable {

    // Full list from the last updateData; filter always starts from it, so a shorter or empty
    // query brings rows back.
    private val unfiltered = mutableListOf<Deals>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_deals, parent, false)
        return ViewHolder(view)
    }

    // Unlike filter, this does not call onEmptyList.
    fun updateData(collection: List<Deals>) {
        this.items.clear()
        this.items.addAll(collection)
        unfiltered.clear()
        unfiltered.addAll(collection)
        notifyDataSetChanged()
    }

    override fun filter(text: String) {
        this.items.clear()
        if (text.isEmpty()) {
            this.items.addAll(unfiltered)
        } else {
            // Titles are lowercased but text is used as given, so "sale" matches "Summer Sale".
            items.addAll(unfiltered.filter { it.title.toLowerCase().contains(text) })
        }
        notifyDataSetChanged()
        onEmptyList(this.items.isEmpty())
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        fun bind(item: Deals) {

            containerView.title.text = item.title
            // An empty URL skips Picasso and sets the placeholder directly.
            if (item.icon.url.isNotEmpty()) {
                Picasso.get()
                    .load(item.icon.url)
                    .placeholder(R.drawable.placeholder_news)
                    .transform(RoundedCornersTransformation(10, 10))
                    .centerCrop()
                    .fit()
                    .into(containerView.icon)
            } else {
                containerView.icon.setImageResource(R.drawable.placeholder_news)
            }
            containerView.setOnClickListener {
                // adapterPosition is read at click time, so it indexes the current, possibly
                // filtered, items; NO_POSITION, meaning the row has no current position, is
                // ignored.
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick(items[adapterPosition])
            }
        }
    }
}
