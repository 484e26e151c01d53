package com.welvirel.am.api

/**
 * Response envelope of adding a user device; data carries the server's result string.
 */
data class AddUserDeviceResponse(
    var status: String,
    var err: String,
    var errCode: Int,
    var data: String
)
