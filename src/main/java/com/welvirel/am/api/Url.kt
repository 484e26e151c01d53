/*
 * Serializable link record pairing a reference with a URL and optional name.
 */
package com.welvirel.am.api

import java.io.Serializable

data class Url(
        var ref: String,
        var url: String,
        var name: String = ""
) : Serializable
