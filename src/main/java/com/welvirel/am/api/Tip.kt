/*
 * One tip: answer strings, a category, a picture Url and an optional Product.
 */
package com.welvirel.am.api

data class Tip (
    var answers: List<String>,
    var category: String,
    var picture: Url,
    var modelInfo: Product?
)
