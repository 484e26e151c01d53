package com.welvirel.am.api

/**
 * Response envelope of adding a newsletter subscriber; data carries the server's result string.
 */
data class AddSubscriptionResponse(
    var status: String,
    var err: String,
    var errCode: Int,
    var data: String
)
