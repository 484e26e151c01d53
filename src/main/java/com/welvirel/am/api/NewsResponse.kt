/*
 * Wraps a status, error text, numeric error code and a collection of News entries.
 */
package com.welvirel.am.api

data class NewsResponse(
    var status: String,
    var err: String,
    var errCode: Int,
    var data: Collection<News>
)
