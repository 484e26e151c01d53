/*
 * Holds one news item: year, link, company, Url icon, Long timestamp and title.
 */
package com.welvirel.am.api

data class News(
    var year: Int,
    var url: String,
    var company: String,
    var icon: Url,
    var timestamp: Long,
    var title: String
)
