package com.welvirel.am.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welvirel.am.R
import com.welvirel.am.api.Tutorial
import com.squareup.picasso.Picasso
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_deals.view.*

class TutorialsListAdapter(
    items: List<Tutorial>?,
    var onItemClick: AdapterFunction<Tutorial>,
    var onEmptyList: AdapterOnEmptyFunction
) : RecyclerView.Adapter<TutorialsListAdapter.ViewHolder>(), Searchable {

    private val items = items.orEmpty().toMutableList()
    // Full list from the last updateData; filter rebuilds items from this copy.
    private val unsorted = this.items.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_deals, parent, false)
    )

    fun updateData(collection: List<Tutorial>) {
        items.clear()
        items.addAll(collection)
        unsorted.clear()
        unsorted.addAll(collection)
        notifyDataSetChanged()
    }

    override fun filter(text: String) {
        items.clear()
        if (text.isEmpty()) {
            items.addAll(unsorted)
        } else {
            items.addAll(unsorted.filter { it.title.toLowerCase().contains(text) })
        }
        notifyDataSetChanged()
        onEmptyList(items.isEmpty())
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        fun bind(item: Tutorial) {
            containerView.title.text = item.title
            // Picasso rejects an empty path, and a recycled row would keep the previous image.
            if (item.thumb.url.isNotEmpty()) {
                Picasso.get().load(item.thumb.url).placeholder(R.drawable.placeholder_news).into(containerView.icon)
            } else {
                containerView.icon.setImageResource(R.drawable.placeholder_news)
            }
            containerView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick(items[adapterPosition])
            }
        }
    }
}
