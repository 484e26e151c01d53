/*
 * Wraps a status, error text, numeric error code and a collection of Deals entries.
 */
package com.welvirel.am.api

data class DealsResponse(
    var status: String,
    var err: String,
    var errCode: Int,
    var data: Collection<Deals>
)
