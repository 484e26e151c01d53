/*
 * Pairs a model string with question-answer data, keyed by strings to lists of string-to-string
 * maps.
 */
package com.welvirel.am.api

data class Faq(
    var model: String,
    var qa: Map<String, ArrayList<Map<String, String>>>
)
