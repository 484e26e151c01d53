/*
 * Envelope carrying status, error text and code alongside a Tutorial collection.
 */
package com.welvirel.am.api

data class TutorialResponse (
        var status: String,
        var err: String,
        var errCode: Int,
        var data: Collection<Tutorial>
)
