package com.welvirel.am.api

/**
 * Newsletter subscription request body.
 */
data class Subscription(
        var email: String
)
