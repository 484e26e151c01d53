package com.welvirel.am.api

/**
 * A reference paired with a URL; name defaults to an empty string when omitted.
 */
data class Url(
        var ref: String,
        var url: String,
        var name: String = ""
)
