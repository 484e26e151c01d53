/*
 * Wraps a status, error text, numeric error code and a collection of Faq entries, shaped like
 * DealsResponse.
 */
package com.welvirel.am.api

data class FaqResponse(
    var status: String,
    var err: String,
    var errCode: Int,
    var data: Collection<Faq>
)
