/*
 * Shows buying guides as rows with a rounded-corner picture and a title, and passes a tapped guide
 * to onItemClick. updateData fills both the shown list and a private full copy. filter rebuilds
 * the shown list from that copy by title, redraws, then reports emptiness through onEmptyList.
 * Guides given only through the constructor are not in the copy, so filtering before updateData
 * empties the list.
 */
package com.welvirel.am.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welvirel.am.R
import com.welvirel.am.api.Buying
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_deals.*

class SeasonalBuyingGuideAdapter(
    var items: MutableList<Buying> = mutableListOf(),
    var onItemClick: (Buying) -> Unit,
    var onEmptyList: (Boolean) -> Unit
): RecyclerView.Adapter<SeasonalBuyingGuideAdapter.ViewHolder>(), Searchable {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_deals, parent,
                false
            )
        )
    }

    // Full data from the last updateData; filter reads only this list.
    private val unfiltered = mutableListOf<Buying>()
    fun updateData(collection: List<Buying>) {
        items.clear()
        items.addAll(collection)
        unfiltered.clear()
        unfiltered.addAll(collection)

        notifyDataSetChanged()
    }

    override fun filter(text: String) {
        items.clear()

        // Empty text restores the whole copy without running the title match.
        if (text.isEmpty())
            items.addAll(unfiltered)
        else
            items.addAll(unfiltered.filter { it.title.toLowerCase().contains(text) })
        notifyDataSetChanged()
        onEmptyList(items.isEmpty())
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(item: Buying) {
            with(containerView) {
                title.text = item.title
                if (item.picture.url.isNotEmpty()) {
                    // Corner radius 10 and margin 10, in pixels.
                    val transformation = RoundedCornersTransformation(10, 10)
                    // fit() waits until the view is measured and resizes to its size; centerCrop
                    // fills it, cropping the overflow.
                    Picasso.get().load(item.picture.url).placeholder(R.drawable.placeholder_news).transform(transformation).centerCrop().fit().into(icon)
                } else {
                    icon.setImageResource(R.drawable.placeholder_news)
                }

                setOnClickListener {
                    // Position is read at tap time; NO_POSITION means the row is being removed or
                    // rebound.
                    if (this@ViewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                        onItemClick(items[this@ViewHolder.adapterPosition])
                    }
                }
            }
        }
    }
}
