/*
 * Shows the user's devices as rows with a title, device name and model on two lines, and a photo,
 * and passes a tapped device to onItemClick. The photo source is chosen through modelToProductMap:
 * when a product is mapped to the device's model, that product's picture url is loaded in place of
 * the device's own. The map is read only while a row binds, so it should be set before updateData,
 * or followed by a redraw. updateData replaces the device list and redraws every row.
 */
package com.welvirel.am.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welvirel.am.R
import com.welvirel.am.api.Product
import com.welvirel.am.data.Device
import com.squareup.picasso.Picasso
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_speakers.view.*

class SpeakersListAdapter(var items: MutableList<Device>, var onItemClick: (Device) -> Unit) :
    RecyclerView.Adapter<SpeakersListAdapter.ViewHolder>() {

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(item: Device) {
            with(containerView) {
                // Null when the map itself is null or has no entry for this model.
                val product = modelToProductMap?.get(item.model)
                title.text = item.title
                description_model.text = "${item.deviceName}\n${item.model}"
                // The placeholder is shown when the device has no picture url, even if a matching
                // product exists.
                if (item.pictureUrl.isNotEmpty()) {
                    if (product == null)
                        Picasso.get().load(item.pictureUrl).apply {
                            placeholder(R.drawable.placeholder_speaker)
                            centerInside()
                            fit()
                        }.into(speaker_photo)
                    else
                        Picasso.get().load(product.picture?.url).apply {
                            placeholder(R.drawable.placeholder_speaker)
                            centerInside()
                            fit()
                        }.into(speaker_photo)
                } else {
                    // Cancels any load still pending from an earlier bind of this recycled view,
                    // so a late image cannot replace the placeholder.
                    Picasso.get().cancelRequest(speaker_photo)
                    speaker_photo.setImageResource(R.drawable.placeholder_speaker)
                }
                battery_lvl.text = "20 %"

                setOnClickListener {
                    // Position is read at tap time; NO_POSITION means the row is being removed or
                    // rebound.
                    if (this@ViewHolder.adapterPosition != RecyclerView.NO_POSITION)
                        onItemClick(items[this@ViewHolder.adapterPosition])
                }
            }
        }
    }

    // Maps a device model to its product; null or empty means every row uses the device's own
    // picture url. Assigning it does not redraw rows that are already bound.
    var modelToProductMap : Map<String, Product>? = mapOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_speakers,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun updateData(devices: List<Device>) {
        this.items.clear()
        items.addAll(devices)
        notifyDataSetChanged()
    }

    data class Speaker(
        var title: String,
        var description: String,
        var model: String,
        var imageResId: Int,
        var batteryLevel: Int
    )
}
