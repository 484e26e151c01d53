/*
 * Lets a caller narrow an adapter's rows by a search text.
 */
package com.welvirel.am.adapters

interface Searchable {
    fun filter(text: String)
}
