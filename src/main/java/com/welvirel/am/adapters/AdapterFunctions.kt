package com.welvirel.am.adapters

/**
 * Called with the tapped item.
 */
typealias AdapterFunction<T> = (T) -> Unit

/**
 * Called with true when the adapter has nothing to show.
 */
typealias AdapterOnEmptyFunction = (Boolean) -> Unit
