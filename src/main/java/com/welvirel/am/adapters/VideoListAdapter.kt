/*
 * Shows rows built from any item type through the titleOf and thumbOf functions that a subclass
 * passes in, and narrows them by a title search. Two lists are kept: items is what the
 * RecyclerView shows, and unfiltered is the full set. updateData replaces both. filter rebuilds
 * items from unfiltered and then reports to onEmptyList. A tap on a row hands that row's current
 * item to onItemClick.
 */
package com.welvirel.am.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welvirel.am.R
import com.welvirel.am.api.Url
import com.squareup.picasso.Picasso
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_deals.view.*

/**
 * Video rows (title and thumbnail, in the item_deals layout), searched by title; the promo videos
 * and the tutorials lists.
 */
open class VideoListAdapter<T>(
    items: List<T>?,
    var onItemClick: AdapterFunction<T>,
    var onEmptyList: AdapterOnEmptyFunction,
    private val titleOf: (T) -> String,
    private val thumbOf: (T) -> Url
) : RecyclerView.Adapter<VideoListAdapter<T>.ViewHolder>(), Searchable {

    // A null constructor list gives an empty adapter. unfiltered is copied from this list, so a
    // filter run before any updateData still searches the constructor's items.
    private val items = items.orEmpty().toMutableList()
    // Full list from the last updateData; filter rebuilds items from this copy.
    private val unfiltered = this.items.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_deals, parent, false)
    )

    fun updateData(collection: List<T>) {
        items.clear()
        items.addAll(collection)
        unfiltered.clear()
        unfiltered.addAll(collection)
        notifyDataSetChanged()
    }

    override fun filter(text: String) {
        items.clear()
        if (text.isEmpty()) {
            items.addAll(unfiltered)
        } else {
            // Lowercases each title and keeps it when text occurs anywhere in it, e.g. "show"
            // keeps "Live Show" and drops "Intro".
            items.addAll(unfiltered.filter { titleOf(it).toLowerCase().contains(text) })
        }
        notifyDataSetChanged()
        // Called after every filter, including an empty query that restores everything; updateData
        // never calls it.
        onEmptyList(items.isEmpty())
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        fun bind(item: T) {
            containerView.title.text = titleOf(item)
            val thumb = thumbOf(item).url
            // Picasso rejects an empty path, and a recycled row would keep the previous image.
            if (thumb.isNotEmpty()) {
                Picasso.get().load(thumb).placeholder(R.drawable.placeholder_news).into(containerView.icon)
            } else {
                containerView.icon.setImageResource(R.drawable.placeholder_news)
            }
            containerView.setOnClickListener {
                // The item is looked up at click time by adapter position, so a row reused after a
                // filter hands out its current item. Clicks are ignored while the row has no
                // adapter position.
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick(items[adapterPosition])
            }
        }
    }
}
