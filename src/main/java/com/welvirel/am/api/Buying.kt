/*
 * Buying guide entry with title, two date strings, picture and document Url.
 */
package com.welvirel.am.api

data class Buying(
        var title: String,
        var startDateUF: String,
        var endDateUF: String,
        var picture: Url,
        var doc: Url
)
