/*
 * Lists scanned BLE devices as selectable rows and passes a tapped device to the caller.
 * updateData swaps in a copy of the list and resets the selection flags, which stay index-aligned
 * with items. A tap clears every flag, marks the tapped row, invokes onClick, then redraws the
 * whole list after a short delay so the check mark moves to the new row. selectedItem reads the
 * first marked index back as a device.
 */
package com.welvirel.am.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.polidea.rxandroidble2.RxBleDevice
import com.welvirel.am.R
import com.welvirel.am.getDeviceNameByBLE
import com.welvirel.am.hide
import com.welvirel.am.postDelayedSafe
import com.welvirel.am.show

class BLEConnectionsAdapter(
    var items: ArrayList<RxBleDevice>,
    val onClick: (RxBleDevice) -> Unit
) : RecyclerView.Adapter<BLEConnectionViewHolder>() {

    /**
     * One flag per row, at the same index as items; all start false, and after a tap exactly one
     * is true.
     */
    var selected = BooleanArray(items.size)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BLEConnectionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ble_connection_item, parent, false)
        return BLEConnectionViewHolder(view)
    }

    fun updateData(list: ArrayList<RxBleDevice>) {
        // A copy, since the scan adds to the posted list in place from its own thread.
        this.items = ArrayList(list)
        selected = BooleanArray(list.size)
        this.notifyDataSetChanged()
    }

    val selectedItem: RxBleDevice? get() {
        // indexOf gives -1 when no row is marked, for example right after updateData, so the
        // getter returns null.
        val selectedArrayIndex = selected.indexOf(true)
        return if (selectedArrayIndex > -1) items[selectedArrayIndex] else null
    }

    override fun onBindViewHolder(holder: BLEConnectionViewHolder, position: Int) {

        holder.itemView.findViewById<TextView>(R.id.connection_name).text = getDeviceNameByBLE(items[position].name)
        holder.itemView.findViewById<TextView>(R.id.connection_id).text = items[position].macAddress

        holder.itemView.setOnClickListener {
            // position is the one captured when this row was bound; the delayed redraw rebinds
            // every row with a fresh listener.
            for (i in selected.indices) {
                selected[i] = false
            }
            selected[position] = true
            onClick.invoke(items[position])
            // The redraw runs 100 ms after onClick has returned and rebinds all rows, which shows
            // or hides each row's check mark from the flags.
            holder.itemView.postDelayedSafe({ notifyDataSetChanged() }, 100)

        }
        if (selected[position]) {
            holder.itemView.findViewById<ImageView>(R.id.connection_select).show()
        } else holder.itemView.findViewById<ImageView>(R.id.connection_select).hide()

        // Only the last row hides its separator; INVISIBLE still keeps the separator's space.
        if(position == items.lastIndex){
            holder.itemView.findViewById<View>(R.id.bottomSeparatorView).visibility = View.INVISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.bottomSeparatorView).visibility = View.VISIBLE
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

}
