/*
 * Shows a searchable list of manual links by name. updateData fills both the displayed items and a
 * private full copy, and filter rebuilds items from that copy and reports emptiness through
 * onEmptyList. Rows alternate between white and alterColor backgrounds, and a tap on either the
 * row or its download icon passes the current Url to onItemClick.
 */
package com.welvirel.am.adapters

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.welvirel.am.R
import com.welvirel.am.api.Url

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_product_manuals.view.*

class ProductManualsAdapter(
    var items: MutableList<Url>,
    var onItemClick: AdapterFunction<Url>,
    var onEmptyList: AdapterOnEmptyFunction
) : RecyclerView.Adapter<ProductManualsAdapter.ViewHolder>(), Searchable {

    // Last full data set, which filter always draws from.
    private val unfiltered = mutableListOf<Url>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_product_manuals, parent, false)
        )

    // Fills the unfiltered copy from collection itself and clears any active filter.
    fun updateData(collection: List<Url>) {
        items.clear()
        items.addAll(collection)
        unfiltered.clear()
        unfiltered.addAll(collection)
        notifyDataSetChanged()
    }

    // Matches only the lowercased name, and an empty text restores every entry; the view is
    // refreshed before onEmptyList is told whether no rows remain.
    override fun filter(text: String) {
        items.clear()

        if (text.isEmpty()) {
            items.addAll(unfiltered)
        } else {
            items.addAll(unfiltered.filter { it.name.toLowerCase().contains(text) })
        }
        notifyDataSetChanged()
        onEmptyList(items.isEmpty())
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(item: Url) {
            val adapter = this@ProductManualsAdapter
            // The shared row layout's header and model views are hidden, leaving only the title.
            containerView.group_header.visibility = View.GONE
            containerView.title.text = item.name
            containerView.model.visibility = View.GONE

                // Alternate row backgrounds
                if(adapterPosition % 2 == 0) {
                    containerView.row.background = ColorDrawable(ContextCompat.getColor(containerView.context, R.color.white))
                } else{
                    // Odd positions, e.g. 1 and 3, take alterColor, and even positions take white.
                    containerView.row.background = ColorDrawable(ContextCompat.getColor(containerView.context, adapter.alterColor))
                }
            // The row and the download icon both call this, so either tap sends the same Url.
            fun onclick(){
                if (adapterPosition != RecyclerView.NO_POSITION)
                    onItemClick(items[adapterPosition])
            }
            containerView.ic_download.setOnClickListener{
                onclick()
            }
            containerView.setOnClickListener {
                onclick()
            }
        }
    }

    // Color resource for odd rows, read at bind time, so a change shows only on rows bound after
    // it.
    var alterColor : Int = R.color.prod_manuals_support_rows
}
