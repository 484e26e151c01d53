/*
 * Deal entry holding an icon Url, a link string and a title.
 */
package com.welvirel.am.api

data class Deals(
        var icon: Url,
        var url: String,
        var title: String)
