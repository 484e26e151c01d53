/*
 * Response whose data is a single String, alongside status and error fields.
 */
package com.welvirel.am.api

data class RegisterTokenResponse (
    var status: String,
    var err: String,
    var errCode: Int,
    var data: String
)
