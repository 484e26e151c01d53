/*
 * Mutable data holder pairing a token string with a flag string.
 */
package com.welvirel.am.api

data class Token(
        var token: String,
        var flag: String
)
