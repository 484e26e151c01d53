/*
 * Envelope with status, error text and code, and a Collection of Buying entries.
 */
package com.welvirel.am.api

data class BuyingResponse(
        var status: String,
        var err: String,
        var errCode: Int,
        var data: Collection<Buying>)
