/*
 * Mutable record describing one tutorial, with Url-typed thumbnail and video links.
 */
package com.welvirel.am.api

data class Tutorial(
        var thumb: Url,
        var video: Url,
        var title: String,
        var category: String,
        var models: List<String>
)
