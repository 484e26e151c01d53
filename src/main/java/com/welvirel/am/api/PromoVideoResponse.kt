/*
 * Wraps a PromoVideo collection together with status, error text and error code.
 */
package com.welvirel.am.api

data class PromoVideoResponse (
    var status: String,
    var err: String,
    var errCode: Int,
    var data: Collection<PromoVideo>
)
