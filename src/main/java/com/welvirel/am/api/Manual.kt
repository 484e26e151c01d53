/*
 * Holds one manual's title and its url string as mutable properties.
 */
package com.welvirel.am.api

data class Manual(
    var title: String,
    var url: String
)
