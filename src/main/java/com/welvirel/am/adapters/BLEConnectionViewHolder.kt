/*
 * Wraps one inflated device row; the adapter looks up its child views on each bind.
 */
package com.welvirel.am.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class BLEConnectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
