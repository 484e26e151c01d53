/*
 * Shows a searchable list of products in a RecyclerView and reports user taps through the
 * constructor callbacks. updateData fills both the visible list and a full copy. filter then
 * rebuilds the visible list from that copy, so updateData has to run first or every search comes
 * back empty. Each row gets a group header at the first item of each group, an image loaded by
 * Picasso, and click listeners that look up the product at the time of the tap.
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
import kotlinx.android.synthetic.main.item_product.view.*

class ProductAdapter(
    var context: Context?,
    var items: MutableList<Product> = mutableListOf(),
    var onItemClick: (Product) -> Unit,
    var onInfoClick: (Product) -> Unit,
    var onImageSetClick: (Product) -> Unit,
    var onEmptyList: (Boolean) -> Unit
) : RecyclerView.Adapter<ProductAdapter.ViewHolder>(), Searchable {

    // Filled only by getColoredIcon, one drawable per distinct text, and never cleared.
    val drawables = mutableMapOf<String, Drawable>()

    // Full product list that filter draws from; it stays empty until updateData runs.
    private var unfiltered = mutableListOf<Product>()

    companion object {
        private val TAG = javaClass.simpleName
        fun getTAG(): String {
            return TAG
        }
    }

    /**
     * Creating Views
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false))
    }

    /**
     * Total Items
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Binding Views
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * Updating the list Data
     */
    fun updateData(collection: List<Product>) {
        // The items list is refilled in place, so the list object passed to the constructor is
        // changed as well.
        items.clear()
        items.addAll(collection)
        // unfiltered is copied from items after items is refilled, so both hold the same products
        // until the next filter.
        unfiltered.clear()
        unfiltered.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Round text icon in the given color, cached per text
     */
    fun getColoredIcon(text: String, colorRes: Int): Drawable {
        // The cache key is only the text, so colorRes counts only the first time a text is seen.
        // For example, "A" built in red is still returned in red when later asked for in blue.
        if (!drawables.containsKey(text) && context != null) {
            drawables[text] = TextDrawable.builder()
                .buildRound(text, context!!.resources.getColor(colorRes))
        }
        return drawables[text]!!
    }

    override fun filter(text: String) {
        //clear all items
        items.clear()
        //If the search field is empty
        if (text.isEmpty()) {
            items.addAll(unfiltered)
        } else {
            // Matches a substring of the lowercased device name or model, so the query "pro" keeps
            // a device named "iPad Pro".
            items.addAll(unfiltered.filter {
                it.deviceName.toLowerCase().contains(text) ||
                        it.model.toLowerCase().contains(text)
            })
        }
        notifyDataSetChanged()
        // Called after every filter, including an empty query, with true when no product is left
        // to show.
        onEmptyList(items.isEmpty())
    }


    /**
     * View Holder class
     */
    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        /**
         * Binding the Data
         */
        fun bind(item: Product) {
            //show the product group header at the start of each group
            if (adapterPosition == 0 || items[adapterPosition - 1].productGroup != item.productGroup
            ) {
                // The header appears only when productGroup differs from the previous row, so
                // groups show one header each only if items are sorted by group. A productGroupUF
                // containing "Regular" hides it. A null productGroupUF gives null != true, which
                // shows the header.
                if (item.productGroupUF?.contains("Regular") != true) {
                    containerView.group_header.visibility = View.VISIBLE
                    containerView.group_header.text = item.productGroupUF
                } else {
                    containerView.group_header.visibility = View.GONE
                }
            } else {
                // Rows are recycled, so a header shown earlier has to be hidden here.
                containerView.group_header.visibility = View.GONE
            }
            /**
             * If the picture is present then load image from the URL else use the placeholder
             * picture
             */
            if (item.picture.url.isNotEmpty())
                // Picasso shows the placeholder while loading and fits the image inside 300 by 200
                // pixels.
                Picasso.get()
                    .load(item.picture.url)
                    .placeholder(R.drawable.placeholder_speaker)
                    .resize(300, 200)
                    .centerInside()
                    .into(containerView.icon)
            else
                containerView.icon.setImageResource(R.drawable.placeholder_speaker)


            /**
             * Set texts and listeners
             */
            containerView.title.text = item.deviceName
            containerView.model.text = item.model
            // Each listener reads items at adapterPosition when tapped rather than keeping the
            // bound item, so after a filter the current product is passed. NO_POSITION guards taps
            // on rows that are being removed or rebound.
            containerView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    onItemClick(items[adapterPosition])
            }
            containerView.ic_imageset.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    onImageSetClick(items[adapterPosition])
            }

            containerView.title.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    onItemClick(items[adapterPosition])
            }

            containerView.model.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    onItemClick(items[adapterPosition])
            }
            containerView.linearTitles.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    onItemClick(items[adapterPosition])
            }
            /**
             *  If there is neither a gallery nor a picture then gray out the ImageSet button
             */
            if (item.gallery.isEmpty() && item.picture.url.isEmpty()) {
                // Both branches set alpha and isEnabled, because a recycled view may still carry
                // the disabled state from an earlier row.
                containerView.ic_imageset.alpha = 0.4f
                containerView.ic_imageset.isEnabled = false
            } else {
                containerView.ic_imageset.alpha = 1f
                containerView.ic_imageset.isEnabled = true
            }

            // The info tap uses the same position lookup and NO_POSITION guard as the other
            // listeners.
            containerView.ic_info.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    onInfoClick(items[adapterPosition])
            }
        }
    }
}
