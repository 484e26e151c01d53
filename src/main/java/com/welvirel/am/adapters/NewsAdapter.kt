/*
 * Lists News entries with an icon, title, company and formatted date, and supports search through
 * filter. updateData replaces the content, sorts it newest first and keeps a copy in unfiltered.
 * filter rebuilds items from that copy, so results only ever come from the last updateData call.
 * After each filter, onEmptyList learns whether nothing matched. A row tap passes the News at the
 * holder's current position to onItemClick.
 */
package com.welvirel.am.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welvirel.am.R
import com.welvirel.am.api.News
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_news.view.*

class NewsAdapter(
    var items: MutableList<News> = mutableListOf(),
    var onItemClick: (News) -> Unit,
    var onEmptyList: (Boolean) -> Unit
) : RecyclerView.Adapter<NewsAdapter.ViewHolder>(), Searchable {

    // Full copy of the last data set, which every filter call starts from.
    private var unfiltered: MutableList<News> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    // Shared by all holders; prints the full month name, a two-digit day and a four-digit year.
    val dateFormat = SimpleDateFormat("MMMM dd, yyyy")

    // Items are sorted newest first before being copied into unfiltered, so filtered results keep
    // the same order.
    fun updateData(collection: List<News>) {
        with(items) {
            clear()
            addAll(collection.sortedByDescending { it.timestamp })
        }

        with(unfiltered) {
            clear()
            addAll(items)
        }

        notifyDataSetChanged()
    }

    override fun filter(text: String) {
        items.clear()
        // An empty query restores the full list.
        if (text.isEmpty()) {
            items.addAll(unfiltered)
        } else {
            unfiltered.filter {
                // Only the title is lowercased before the match; the search text is used as given.
                it.title.toLowerCase().contains(text)
            }.forEach(items::add)
        }
        notifyDataSetChanged()
        onEmptyList(items.isEmpty())
    }

    inner class ViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(item: News) {
            // The placeholder stays visible until the icon loads.
            Picasso.get().load(item.icon.url).placeholder(R.drawable.placeholder_news).into(containerView.icon)
            containerView.title.text = item.title
            containerView.company.text = item.company
            containerView.date.text = dateFormat.format(Date(item.timestamp))
            containerView.setOnClickListener {
                // Reads the position at tap time and ignores taps while the row has no valid
                // position, such as while it is being removed.
                if(adapterPosition != RecyclerView.NO_POSITION)
                    onItemClick(items[adapterPosition])
            }
        }
    }
}
