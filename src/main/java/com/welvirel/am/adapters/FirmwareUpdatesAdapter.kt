/*
 * Lists firmware products with picture, name and model, searchable by either name or model.
 * updateData replaces both the visible items and an unfiltered backup, then reports whether the
 * list is empty; filter rebuilds items from the backup and reports the same. Each row decides its
 * group header by comparing its product group with the previous row's in the current items, so
 * headers follow the list order and the active filter.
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
import kotlinx.android.synthetic.main.item_firmware_updates.view.*

class FirmwareUpdatesAdapter(
    var context: Context?,
    var items: MutableList<Product> = mutableListOf(),
    var onItemClick: (Product) -> Unit,
    var onEmptyList: (Boolean) -> Unit
) :
    RecyclerView.Adapter<FirmwareUpdatesAdapter.ViewHolder>(), Searchable {

    // Backup of the last updateData list; filter always rebuilds items from it.
    private val unfiltered = mutableListOf<Product>()

    override fun filter(text: String) {
        this.items.clear()
        if (text.isEmpty()) {
            this.items.addAll(unfiltered)
        } else {

            items.addAll(
                unfiltered.filter {
                    // A match on either field is enough; fields are lowercased and text is used as
                    // given, so "sx" matches model "SX-200".
                    it.deviceName.toLowerCase().contains(text) ||
                            it.model.toLowerCase().contains(text)
                }
            )
        }
        notifyDataSetChanged()
        onEmptyList(this.items.isEmpty())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_firmware_updates, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun updateData(collection: List<Product>) {
        this.items.clear()
        this.items.addAll(collection)
        unfiltered.clear()
        unfiltered.addAll(collection)
        notifyDataSetChanged()
        // Reports emptiness here too, so an empty load shows the empty state without any search.
        onEmptyList(this.items.isEmpty())
    }

    inner class ViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(item: Product) {
            // Group header is shown only on the first item of a product group
            if (adapterPosition == 0 || items[adapterPosition - 1].productGroup != item.productGroup) {
                // A display name that contains "Regular" or is null gets no header: on null,
                // contains yields null, which is not equal to false.
                if (item.productGroupUF?.contains("Regular") == false) {
                    containerView.group_header.visibility = View.VISIBLE
                    containerView.group_header.text = item.productGroupUF
                } else {
                    containerView.group_header.visibility = View.GONE
                }
            } else {
                containerView.group_header.visibility = View.GONE
            }

            if (item.picture.url.isNotEmpty()) {
                Picasso.get()
                    .load(item.picture.url)
                    .placeholder(R.drawable.placeholder_speaker)
                    .resize(300, 200)
                    .centerInside()
                    .into(containerView.icon)
            } else {
                containerView.icon.setImageResource(R.drawable.placeholder_speaker)
            }
            containerView.title.text = item.deviceName
            containerView.model.text = item.model

            // Reads adapterPosition at click time, so the product comes from the current filtered
            // items; NO_POSITION is ignored.
            containerView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick(items[adapterPosition])
            }
        }
    }
}
