/*
 * Keeps only the inflated swatch view for LightsAdapter.
 */
package com.welvirel.am.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class LightsViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
